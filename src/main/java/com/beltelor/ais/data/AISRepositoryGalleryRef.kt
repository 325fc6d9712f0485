/*
 * Wraps an AISRepository as a one-argument function from a Gson JsonObject to a GalleryJob,
 * forwarding each call to the repository's galleryJob.
 */
package com.beltelor.ais.data

import com.google.gson.JsonObject
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AISRepository.galleryJob
internal class AISRepositoryGalleryRef(receiver: Any) : FunctionReferenceImpl(1, receiver, AISRepository::class.java, "galleryJob", "galleryJob(Lcom/google/gson/JsonObject;)Lcom/beltelor/ais/data/GalleryJob;", 0), (JsonObject) -> Any? {
    /**
     * Throws ClassCastException if the receiver is not an AISRepository.
     */
    override fun invoke(p1: JsonObject): GalleryJob = (receiver as AISRepository).galleryJob(p1)
}
