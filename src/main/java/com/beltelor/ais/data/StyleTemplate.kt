/*
 * Immutable value describing one style template: display text, media links, allowed sizes, point
 * cost and input slots.
 */
package com.beltelor.ais.data

/**
 * Slot lists default to empty and the three default options to null, so constructors may omit
 * them.
 */
data class StyleTemplate(
    val id: String,
    val templateKey: String,
    val name: String,
    val description: String,
    val coverUrl: String?,
    val sampleUrl: String?,
    val aspectRatios: List<String>,
    val resolutions: List<String>,
    val basePointCost: Int,
    val usageCount: Int,
    val requiredMembershipCode: String?,
    /** 生图槽位。 */
    val imageSlots: List<TemplateImageSlot> = emptyList(),
    /** 文案槽位。 */
    val textFields: List<TemplateTextField> = emptyList(),
    /** 默认选项，可为空。 */
    val defaultAspectRatio: String? = null,
    val defaultResolution: String? = null,
    val defaultDisplayModelKey: String? = null,
)
