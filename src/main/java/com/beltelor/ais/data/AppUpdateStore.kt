/*
 * Checks a release server for a newer build of this app, downloads the package into the cache,
 * verifies it against the installed app and hands it to the system installer. A single state flow
 * carries every outcome, and the UI observes it. The expected order is check, then
 * downloadAndInstall, then startInstaller again if the install permission had to be granted first.
 * downloadAndInstall and startInstaller both act on the release that the last successful check
 * stored as available. Preferences hold the time of the last check and the identifier of the
 * release the user acknowledged.
 */
package com.beltelor.ais.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.beltelor.ais.BuildConfig
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request

class AppUpdateStore(
    private val context: Context,
    private val api: ApiClient
) {
    /**
     * Holds two keys: "last_check" is the time of the last successful check in milliseconds, and
     * "acknowledged" is the identifier of the last release the user dismissed.
     */
    private val prefs = context.getSharedPreferences("ais_app_update", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Used only for the package download, with a longer read timeout than connect timeout because
     * a large body streams slowly.
     */
    private val downloadClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    private val mutableState = MutableStateFlow(AppUpdateState())
    val state: StateFlow<AppUpdateState> = mutableState.asStateFlow()

    /**
     * The verified package has one fixed path, so a new download always replaces the previous one.
     */
    private val apkFile: File
        get() = File(context.cacheDir, "app_updates/ais-update.apk")

    suspend fun check(force: Boolean = false) {
        // A second call while a check is running returns at once instead of starting another
        // request.
        if (mutableState.value.isChecking) return
        val now = System.currentTimeMillis()
        val last = prefs.getLong("last_check", 0L)
        // Throttles unforced checks to one per hour. For example, with a last check at 10:00, a
        // call at 10:30 returns, and a call at 11:00 proceeds.
        if (!force && now - last < TimeUnit.HOURS.toMillis(1)) return

        mutableState.update { it.copy(isChecking = true, error = null) }
        try {
            val request = mapOf(
                "ProductKey" to "ais",
                "Platform" to "android",
                "PackageName" to context.packageName,
                "Channel" to "stable",
                "VersionName" to BuildConfig.VERSION_NAME,
                "BuildNumber" to BuildConfig.VERSION_CODE.toString(),
                "Language" to "zh",
                "InstalledResources" to emptyList<String>()
            )
            val element = api.post("/api/AppRelease/Check", request)
            val response = gson.fromJson(element, AppUpdateResponse::class.java)
                ?: throw IOException("版本检查响应为空")
            // The raw release still goes to latest; only a release the policy accepts
            // against the installed version and build becomes available.
            val release = response.currentRelease?.takeIf {
                AppUpdatePolicy.available(response.status, it, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
            }
            // The identifier joins version name, build number and release sequence, for example
            // "2.1.0|42|3". A re-published build with a new sequence counts as unseen again.
            val releaseId = release?.let { "${it.versionName}|${it.buildNumber}|${it.releaseSequence}" }
            val previous = mutableState.value.available
            // A different release invalidates any previously downloaded package
            if (previous != null &&
                (previous.versionName != release?.versionName || previous.buildNumber != release.buildNumber)
            ) {
                apkFile.delete()
            }
            // Written only on success, so after a failure the next unforced call is not throttled
            // by this attempt.
            prefs.edit().putLong("last_check", System.currentTimeMillis()).apply()
            mutableState.update {
                it.copy(
                    isChecking = false,
                    didCheck = true,
                    error = null,
                    latest = response.currentRelease,
                    available = release,
                    hasUnseenUpdate = releaseId != null && releaseId != prefs.getString("acknowledged", null),
                    installReady = release != null &&
                        previous?.versionName == release.versionName &&
                        previous.buildNumber == release.buildNumber &&
                        it.installReady,
                    needsInstallPermission = false
                )
            }
        } catch (e: CancellationException) {
            // Cancellation leaves the last result intact and is rethrown so the caller's coroutine
            // stops.
            mutableState.update { it.copy(isChecking = false) }
            throw e
        } catch (e: Exception) {
            // On any failure the package is dropped and available is cleared, which blocks
            // download and install until a check succeeds.
            apkFile.delete()
            val message = when (e) {
                is ApiException -> e.message
                is IOException -> "网络连接失败，请检查网络后重试"
                else -> "版本检查暂时不可用"
            }
            mutableState.update {
                it.copy(
                    isChecking = false,
                    didCheck = true,
                    error = message,
                    latest = null,
                    available = null,
                    hasUnseenUpdate = false,
                    installReady = false,
                    needsInstallPermission = false
                )
            }
        }
    }

    fun acknowledge() {
        val release = mutableState.value.available ?: return
        // Stores the same identifier format that check compares against, so the flag stays off
        // until a release with a different identifier arrives.
        prefs.edit()
            .putString("acknowledged", "${release.versionName}|${release.buildNumber}|${release.releaseSequence}")
            .apply()
        mutableState.update { it.copy(hasUnseenUpdate = false) }
    }

    suspend fun downloadAndInstall(activity: Activity) {
        val release = mutableState.value.available ?: return
        if (mutableState.value.isDownloading) return
        // Clears earlier download errors and readiness, so the UI shows a fresh attempt.
        mutableState.update { it.copy(isDownloading = true, downloadError = null, installReady = false, needsInstallPermission = false) }
        try {
            withContext(Dispatchers.IO) {
                val file = apkFile
                file.parentFile?.mkdirs()
                // The body streams into a separate part file, so the real package path only ever
                // holds a fully verified archive.
                val temp = File(file.parentFile, "ais-update.part")
                try {
                    downloadClient.newCall(Request.Builder().url(APK_URL).build()).execute().use { response ->
                        if (!response.isSuccessful || !response.request.url.isHttps) throw IOException("安装包下载失败")
                        val body = response.body ?: throw IOException("安装包内容为空")
                        // contentLength is -1 when the server sends no length, so this early check
                        // can pass. The running total in the loop still enforces the limit of
                        // 524,288,000 bytes.
                        if (body.contentLength() > MAX_APK_BYTES) throw IOException("安装包超出大小限制")
                        body.byteStream().use { input ->
                            temp.outputStream().use { output ->
                                val buffer = ByteArray(64 * 1024)
                                var total = 0L
                                while (true) {
                                    // Checks for cancellation once per 64 KiB chunk, since the
                                    // blocking read itself does not react to cancellation.
                                    coroutineContext.ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    total += read
                                    if (total > MAX_APK_BYTES) throw IOException("安装包超出大小限制")
                                    output.write(buffer, 0, read)
                                }
                            }
                        }
                    }
                    verifyApk(activity, temp, release)
                    // Clears the old package before the verified part file is renamed into its
                    // place.
                    if (file.exists()) file.delete()
                    if (!temp.renameTo(file)) throw IOException("无法保存安装包")
                } finally {
                    // After a successful rename the part file no longer exists, so this only
                    // removes leftovers from a failed or cancelled attempt.
                    temp.delete()
                }
            }
            mutableState.update { it.copy(isDownloading = false, installReady = true) }
            // Runs on the caller's context after the IO block, because it starts activities and
            // updates state.
            startInstaller(activity)
        } catch (e: CancellationException) {
            apkFile.delete()
            mutableState.update { it.copy(isDownloading = false, installReady = false) }
            throw e
        } catch (e: Exception) {
            apkFile.delete()
            val message = e.message ?: "安装包下载失败"
            mutableState.update { it.copy(isDownloading = false, downloadError = message, installReady = false) }
        }
    }

    fun startInstaller(activity: Activity) {
        val release = mutableState.value.available ?: return
        // Acts only on a package that a completed download marked as ready.
        if (!mutableState.value.installReady || !apkFile.isFile) return
        try {
            // Verifies again because the cached file may have changed since the download finished.
            verifyApk(activity, apkFile, release)
        } catch (e: Exception) {
            apkFile.delete()
            val message = e.message ?: "安装包校验失败"
            mutableState.update { it.copy(downloadError = message, installReady = false) }
            return
        }
        // Without permission to install unknown apps, opens the settings page and returns. The
        // caller must invoke this method again once the user comes back.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            mutableState.update { it.copy(needsInstallPermission = true) }
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
            return
        }
        try {
            // The installer cannot read the app's cache directory, so the file is shared as a
            // content URI and the flag grants it read access.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.release-files", apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(intent)
            mutableState.update { it.copy(needsInstallPermission = false) }
        } catch (e: Exception) {
            mutableState.update { it.copy(downloadError = e.message ?: "无法打开系统安装器") }
        }
    }

    private fun verifyApk(activity: Activity, file: File, release: AppUpdateRelease) {
        // Each API level uses its own flag, and signingCertificateDigests reads the field that
        // matches that flag.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val packageInfo = activity.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw IOException("无法读取安装包")
        // The build number arrives as text. For example, "42" is accepted when the installed
        // VERSION_CODE is 41, while "41" or a value that is not a number is rejected.
        val expectedBuildNumber = release.buildNumber.toLongOrNull() ?: throw IOException("发布版本的 Build 无效")
        // The archive must be this app, carry a version code equal to the release build number and
        // above the installed build, and match the version name.
        if (packageInfo.packageName != activity.packageName ||
            PackageInfoCompat.getLongVersionCode(packageInfo) != expectedBuildNumber ||
            expectedBuildNumber <= BuildConfig.VERSION_CODE ||
            packageInfo.versionName != release.versionName
        ) {
            throw IOException("下载的 APK 与发布版本不一致，请稍后重试")
        }
        // The archive must be signed with exactly the installed app's certificates
        val installed = activity.packageManager.getPackageInfo(activity.packageName, flags)
        val installedDigests = signingCertificateDigests(installed)
        val packageDigests = signingCertificateDigests(packageInfo)
        // An empty set for the installed app is rejected, so two empty sets can never count as a
        // match.
        if (installedDigests.isEmpty() || installedDigests != packageDigests) {
            throw IOException("安装包签名与当前应用不一致")
        }
    }

    companion object {
        // A system property of the same name points the download elsewhere, e.g. at a local test server.
        val APK_URL get() = System.getProperty("APK_URL", "https://downloads.example/app.apk")
        /**
         * The limit is 500 MiB, which is 524,288,000 bytes.
         */
        private const val MAX_APK_BYTES = 500L * 1024 * 1024

        /**
         * Turns each signing certificate into a lowercase hex SHA-256 string, so the byte 0x0a
         * becomes "0a". Collecting these into a set makes the comparison ignore signer order.
         */
        private fun signingCertificateDigests(packageInfo: PackageInfo) =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.signingInfo?.apkContentsSigners.orEmpty()
            } else {
                @Suppress("DEPRECATION") packageInfo.signatures.orEmpty()
            }.map { signature ->
                MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                    .joinToString("") { "%02x".format(it) }
            }.toSet()
    }
}
