/*
 * Decides whether a release from the server counts as an update for the installed app. available
 * screens by status and build number, then hands the dotted-version comparison to isNewer.
 */
package com.beltelor.ais.data

object AppUpdatePolicy {
    fun isNewer(
        versionName: String,
        buildNumber: String,
        installedVersion: String,
        installedBuild: Int
    ): Boolean {
        // Any non-numeric part, such as "1.2-beta", makes the check return false instead of
        // guessing.
        val latestVersionParts = versionName.split(".").map { it.toIntOrNull() ?: return false }
        val installedVersionParts = installedVersion.split(".").map { it.toIntOrNull() ?: return false }
        // Missing version parts count as 0; equal versions fall back to the build number.
        val maxParts = maxOf(latestVersionParts.size, installedVersionParts.size)
        for (index in 0 until maxParts) {
            val latest = latestVersionParts.getOrElse(index) { 0 }
            val installed = installedVersionParts.getOrElse(index) { 0 }
            // The first differing part decides, numerically: "1.10" against "1.9" compares 10 with
            // 9 and returns true, unlike a string comparison.
            if (latest != installed) return latest > installed
        }
        val latestBuild = buildNumber.toLongOrNull() ?: return false
        return latestBuild > installedBuild
    }

    fun available(
        status: String,
        release: AppUpdateRelease?,
        installedVersion: String,
        installedBuild: Int
    ): Boolean {
        if (release == null || status !in setOf("UpdateAvailable", "UpdateRequired", "Unknown")) return false
        val latestBuild = release.buildNumber.toLongOrNull() ?: return false
        // Both the build and the version must be higher, so a newer version with an equal or lower
        // build is rejected.
        return latestBuild > installedBuild && isNewer(
            versionName = release.versionName,
            buildNumber = release.buildNumber,
            installedVersion = installedVersion,
            installedBuild = installedBuild
        )
    }
}
