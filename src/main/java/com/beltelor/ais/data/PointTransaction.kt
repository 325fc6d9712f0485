/*
 * Records one points change with a balance and status; remark and createTime may be null.
 */
package com.beltelor.ais.data

data class PointTransaction(
    val id: String,
    val changePoints: Int,
    val balance: Int,
    val status: String,
    val remark: String?,
    val createTime: String?,
)
