/*
 * Carries a point price with its original price and saved points, each stored as given and not
 * derived here.
 */
package com.beltelor.ais.data

data class Quote(
    val points: Int,
    val originalPoints: Int,
    val savedPoints: Int,
)
