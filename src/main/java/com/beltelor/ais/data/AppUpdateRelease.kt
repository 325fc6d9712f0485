/*
 * Gson-mapped release record whose buildNumber stays a string and is parsed only when
 * AppUpdatePolicy compares it.
 */
package com.beltelor.ais.data

import com.google.gson.annotations.SerializedName

data class AppUpdateRelease(
    @SerializedName("VersionName") val versionName: String,
    @SerializedName("BuildNumber") val buildNumber: String,
    @SerializedName("ReleaseSequence") val releaseSequence: Long,
    @SerializedName("ReleaseNotesMarkdown") val releaseNotesMarkdown: String? = null
)
