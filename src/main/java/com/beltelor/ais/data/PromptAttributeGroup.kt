/*
 * Bundles prompt attribute items for one media type under paired-language names, a type and a
 * maxSelected count.
 */
package com.beltelor.ais.data

data class PromptAttributeGroup(
    val id: String,
    val mediaType: String,
    val nameZh: String,
    val nameEn: String,
    val type: String,
    val maxSelected: Int,
    val items: List<PromptAttributeItem>,
)
