/*
 * Holds one task's state and outputs, and derives whether the task is still active and which URL
 * shows its media, reading the base URL from AISGraph.api on each access.
 */
package com.beltelor.ais.data

data class TaskJob(
    val id: String,
    val jobType: String,
    val status: String,
    val progress: Int,
    val pointCost: Int,
    val title: String,
    val requirement: String,
    val resultUrl: String?,
    val posterUrl: String?,
    val resultAssetId: String?,
    val errorMessage: String?,
    val createTime: String?,
    val aspectRatio: String?,
    val resolution: String?,
) {
    /**
     * Case is ignored, so "Running" counts as active; any status outside these four gives false.
     */
    val isActive: Boolean
        get() = status.lowercase() in setOf("queued", "pending", "processing", "running")

    /** 优先 resultUrl，其次 posterUrl，最后按 resultAssetId 拼接资产内容地址。 */
    val mediaUrl: String?
        get() = resultUrl ?: posterUrl
            ?: resultAssetId?.let {
                "${AISGraph.api.baseUrl}/api/ais/storage/assets/$it/content"
            }
}
