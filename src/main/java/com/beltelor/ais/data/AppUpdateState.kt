/*
 * Immutable snapshot of update check, download and install progress; latest and available are kept
 * apart, so a fetched release need not count as available.
 */
package com.beltelor.ais.data

data class AppUpdateState(
    val isChecking: Boolean = false,
    val didCheck: Boolean = false,
    val error: String? = null,
    val latest: AppUpdateRelease? = null,
    val available: AppUpdateRelease? = null,
    val hasUnseenUpdate: Boolean = false,
    val isDownloading: Boolean = false,
    val downloadError: String? = null,
    val installReady: Boolean = false,
    val needsInstallPermission: Boolean = false
)
