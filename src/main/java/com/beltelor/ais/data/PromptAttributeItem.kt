/*
 * One prompt attribute option with paired-language text, optional multiplier and membership
 * requirement, and an availability flag.
 */
package com.beltelor.ais.data

data class PromptAttributeItem(
    val id: String,
    val nameZh: String,
    val nameEn: String,
    val descriptionZh: String?,
    val descriptionEn: String?,
    val multiplier: String?,
    val requiredMembershipCode: String?,
    val isAvailable: Boolean,
)
