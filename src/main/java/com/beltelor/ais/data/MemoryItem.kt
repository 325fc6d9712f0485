/*
 * Immutable memory record where only updatedAt may be null and rowVersion is a Long.
 */
package com.beltelor.ais.data

data class MemoryItem(
    val id: String,
    val content: String,
    val scope: String,
    val category: String,
    val status: String,
    val weight: Int,
    val rowVersion: Long,
    val updatedAt: String?,
)
