/*
 * Describes a referred user by id, name and status, with an optional avatar URL.
 */
package com.beltelor.ais.data

data class ReferralUser(
    val id: String,
    val userName: String,
    val avatarUrl: String?,
    val status: String,
)
