/*
 * Wraps an AISRepository as a one-argument function from a Gson JsonObject to a TaskJob,
 * forwarding each call to the repository's taskJob.
 */
package com.beltelor.ais.data

import com.google.gson.JsonObject
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AISRepository.taskJob
internal class AISRepositoryTasksRef(receiver: Any) : FunctionReferenceImpl(1, receiver, AISRepository::class.java, "taskJob", "taskJob(Lcom/google/gson/JsonObject;)Lcom/beltelor/ais/data/TaskJob;", 0), (JsonObject) -> Any? {
    /**
     * Throws ClassCastException if the receiver is not an AISRepository.
     */
    override fun invoke(p1: JsonObject): TaskJob = (receiver as AISRepository).taskJob(p1)
}
