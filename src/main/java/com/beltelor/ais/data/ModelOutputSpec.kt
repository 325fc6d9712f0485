/*
 * Describes one output option for a provider and spec type, with Chinese and English names, an
 * optional multiplier and membership code, and an availability flag.
 */
package com.beltelor.ais.data

data class ModelOutputSpec(
    val provider: String,
    val specType: String,
    val value: String,
    val nameZh: String,
    val nameEn: String,
    val multiplier: String?,
    val requiredMembershipCode: String?,
    val isAvailable: Boolean,
)
