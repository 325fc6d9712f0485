package com.beltelor.ais.data

/** 模板中用户可填写的文字字段。 */
data class TemplateTextField(
    val key: String,
    val name: String,
    val required: Boolean,
    val maxLength: Int,
    val defaultValue: String?,
)
