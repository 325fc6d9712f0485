/*
 * One image input slot of a template, with its required flag and sort order.
 */
package com.beltelor.ais.data

data class TemplateImageSlot(
    val key: String,
    val name: String,
    val required: Boolean,
    val sort: Int,
)
