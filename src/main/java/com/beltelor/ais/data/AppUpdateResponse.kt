/*
 * Gson-mapped server reply with the update status, whether the app may run, and an optional
 * release.
 */
package com.beltelor.ais.data

import com.google.gson.annotations.SerializedName

internal data class AppUpdateResponse(
    @SerializedName("Status") val status: String,
    @SerializedName("CanRun") val canRun: Boolean,
    @SerializedName("CurrentRelease") val currentRelease: AppUpdateRelease? = null
)
