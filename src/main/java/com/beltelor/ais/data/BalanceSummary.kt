/*
 * Immutable snapshot of four integer point counts and an optional membership name.
 */
package com.beltelor.ais.data

data class BalanceSummary(
    val balancePoints: Int,
    val subscriptionPoints: Int,
    val frozenPoints: Int,
    val availablePoints: Int,
    val membershipName: String?,
)
