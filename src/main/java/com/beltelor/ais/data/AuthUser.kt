/*
 * Describes a user by a required id; email, display name and country code may be null.
 */
package com.beltelor.ais.data

data class AuthUser(
    val id: String,
    val email: String?,
    val displayName: String?,
    val countryCode: String?,
)
