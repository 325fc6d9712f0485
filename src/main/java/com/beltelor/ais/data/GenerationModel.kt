/*
 * Describes a model by key and name, whether it can be selected or is recommended, and optional
 * text fields.
 */
package com.beltelor.ais.data

data class GenerationModel(
    val key: String,
    val name: String,
    val description: String?,
    val canSelect: Boolean,
    val isRecommended: Boolean,
    val upgradePrompt: String?,
    val markupRate: String?,
)
