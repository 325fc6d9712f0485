/*
 * Collects the attribute groups and model output specs for one media type, plus optional
 * membership level and version.
 */
package com.beltelor.ais.data

data class PromptAttributeSettings(
    val mediaType: String,
    val groups: List<PromptAttributeGroup>,
    val modelOutputSpecs: List<ModelOutputSpec>,
    val effectiveMembershipLevel: String?,
    val version: String?,
)
