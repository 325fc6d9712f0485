/*
 * Wraps an AISRepository as a one-argument function from a Gson JsonObject to a MemoryItem,
 * forwarding each call to memoryItem.
 */
package com.beltelor.ais.data

import com.google.gson.JsonObject
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AISRepository.memoryItem
internal class AISRepositoryMemoriesRef(receiver: Any) : FunctionReferenceImpl(1, receiver, AISRepository::class.java, "memoryItem", "memoryItem(Lcom/google/gson/JsonObject;)Lcom/beltelor/ais/data/MemoryItem;", 0), (JsonObject) -> Any? {
    /**
     * Throws ClassCastException if the receiver is not an AISRepository.
     */
    override fun invoke(p1: JsonObject): MemoryItem = (receiver as AISRepository).memoryItem(p1)
}
