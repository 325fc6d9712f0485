package com.beltelor.ais.data

/** 样式预设。 */
data class VisualPreset(
    val id: String,
    val nameZh: String,
    val nameEn: String,
    val descriptionZh: String?,
    val descriptionEn: String?,
    val icon: String?,
    val sort: Int,
) {
    /** 中文名为空白时回退到英文名。 */
    val displayName: String get() = nameZh.ifBlank { nameEn }

    /** 无中文描述时为 null；中文描述为空白时回退到英文描述（缺省为空串）。 */
    val description: String? get() = descriptionZh?.ifBlank { descriptionEn.orEmpty() }
}
