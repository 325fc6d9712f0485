/*
 * Pairs a job type string with an estimated duration in whole seconds.
 */
package com.beltelor.ais.data

data class DurationEstimate(
    val jobType: String,
    val estimatedSeconds: Int,
)
