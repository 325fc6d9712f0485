/*
 * Records one job with its text fields and point cost; the result, template, model key and
 * creation time may be null.
 */
package com.beltelor.ais.data

data class GalleryJob(
    val id: String,
    val jobType: String,
    val title: String,
    val description: String,
    val requirement: String,
    val resultUrl: String?,
    val resultAssetId: String?,
    val styleTemplateId: String?,
    val pointCost: Int,
    val displayModelKey: String?,
    val createTime: String?,
)
