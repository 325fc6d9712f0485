/*
 * Wraps an AISRepository as a one-argument function from a Gson JsonObject to a StyleTemplate,
 * forwarding each call to the repository's styleTemplate.
 */
package com.beltelor.ais.data

import com.google.gson.JsonObject
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AISRepository.styleTemplate
internal class AISRepositoryTemplatesRef(receiver: Any) : FunctionReferenceImpl(1, receiver, AISRepository::class.java, "styleTemplate", "styleTemplate(Lcom/google/gson/JsonObject;)Lcom/beltelor/ais/data/StyleTemplate;", 0), (JsonObject) -> Any? {
    /**
     * Throws ClassCastException if the receiver is not an AISRepository.
     */
    override fun invoke(p1: JsonObject): StyleTemplate = (receiver as AISRepository).styleTemplate(p1)
}
