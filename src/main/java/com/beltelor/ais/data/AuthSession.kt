/*
 * Pairs a user with an access token and an optional refresh token.
 */
package com.beltelor.ais.data

data class AuthSession(
    val user: AuthUser,
    val accessToken: String,
    val refreshToken: String?,
)
