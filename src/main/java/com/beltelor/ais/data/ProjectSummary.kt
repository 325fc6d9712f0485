/*
 * Immutable value holding one project's identity, text, status and optional update time.
 */
package com.beltelor.ais.data

data class ProjectSummary(
    val id: String,
    val title: String,
    val description: String,
    val status: String,
    val updatedAt: String?,
)
