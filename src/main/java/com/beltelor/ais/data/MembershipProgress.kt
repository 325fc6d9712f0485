/*
 * Carries membership level, discount and remaining amount as strings, any of which may be null.
 */
package com.beltelor.ais.data

data class MembershipProgress(
    val currentLevelCode: String?,
    val currentLevelName: String?,
    val currentDiscountPercent: String?,
    val nextLevelName: String?,
    val remainingAmount: String?,
)
