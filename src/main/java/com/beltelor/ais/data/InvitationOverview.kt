/*
 * Holds an optional invite code together with a whole-number referral count.
 */
package com.beltelor.ais.data

data class InvitationOverview(
    val inviteCode: String?,
    val referralCount: Int,
)
