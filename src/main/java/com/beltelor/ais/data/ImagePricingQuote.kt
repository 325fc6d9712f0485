/*
 * Holds a price in points together with its token and version strings, none of them nullable.
 */
package com.beltelor.ais.data

data class ImagePricingQuote(
    val token: String,
    val version: String,
    val points: Int,
)
