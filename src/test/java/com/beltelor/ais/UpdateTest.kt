/*
 * Runs the in-app update flow under Robolectric against the stub's HTTP API and its HTTPS APK
 * download. It covers the new-release dialog, the download, verification and hand-off to the
 * system installer, and the refusal of an APK whose version or signer does not match.
 * ApkSignersShadow fills in the downloaded archive's signers, and installedSignedBy sets the
 * certificate on the installed package, so the app's signer check has two sides to compare. The
 * class hooks publish 1.2.7 build 20 before any test starts and move OkHttp onto the JDK's TLS.
 * Each test that publishes another release puts 1.2.7 back, and the last hook restores the seed
 * release.
 */
package com.beltelor.ais

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.beltelor.ais.data.AISGraph
import java.io.File
import java.security.Security
import java.security.cert.X509Certificate
import java.util.jar.JarFile
import kotlinx.coroutines.runBlocking
import okhttp3.internal.platform.Platform
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Robolectric's framework parser can't read APK signatures (it returns null when they are asked for):
 * this parses as usual, then reads the v1 signers from the archive's own bytes.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ApkSignersShadow : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        // Parses with no signature flags so the framework's own signature step is never asked for.
        val info = super.getPackageArchiveInfo(archiveFilePath, 0) ?: return null
        // Calls that ask for neither signing flag get the plain parse result.
        if (flags and (PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES) == 0) return info
        // Passing true to JarFile turns on verification, which throws on a tampered signed entry.
        val signers = JarFile(File(archiveFilePath), true).use { jar ->
            val entry = jar.getJarEntry("AndroidManifest.xml") ?: return null
            // JarFile fills in codeSigners only after the entry has been read to its end, so the
            // bytes are read and thrown away.
            jar.getInputStream(entry).use { it.readBytes() }
            // An unsigned manifest gives null, just as an archive without a manifest does.
            entry.codeSigners ?: return null
        }
        // The first certificate of each signer's path is the signer's own. Its DER encoding
        // becomes the Signature the app compares.
        val signatures = signers.map { Signature((it.signerCertPath.certificates[0] as X509Certificate).encoded) }.toTypedArray()
        // Both fields are set, so callers get a result whether they asked with
        // GET_SIGNING_CERTIFICATES or GET_SIGNATURES.
        return info.apply { signingInfo = signingInfo(signatures); this.signatures = signatures }
    }
}

/**
 * The SigningInfo is filled through Robolectric's shadow setSignatures.
 */
private fun signingInfo(signatures: Array<Signature>) = SigningInfo().also { shadowOf(it).setSignatures(signatures) }

// Conscrypt as the first provider breaks the JDK's TLS (the stub's HTTPS side) for the whole JVM.
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = [ApkSignersShadow::class])
class UpdateTest : AppTest() {
    /**
     * The stub server reads its TLS key store and serves its APK from this same directory by
     * default.
     */
    private val releaseDir = File("target/stub-release")

    /**
     * Replaces the installed package's signers, so the app's signer check compares the downloaded
     * APK with this certificate.
     */
    private fun installedSignedBy(der: File) {
        val signature = Signature(der.readBytes())
        shadowOf(rule.activity.packageManager).getInternalMutablePackageInfo("com.beltelor.ais").apply {
            signingInfo = signingInfo(arrayOf(signature))
            signatures = arrayOf(signature)
        }
    }

    /**
     * Allows 15 seconds, since an update check and a download can come before the awaited text.
     */
    private fun waitForText(text: String) = waitForText(text, 15_000)

    private fun tap(text: String) {
        waitForText(text)
        // performScrollTo throws on a node outside a scrollable container, so its failure is
        // ignored and the click still happens.
        rule.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Unlike waitForText, this returns false instead of failing when no node matches.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * This is the download path the app uses. Tests check that it is gone after a refused APK.
     */
    private val apk get() = File(rule.activity.cacheDir, "app_updates/ais-update.apk")

    @Test
    fun newReleaseDialogIsAcknowledgedWithLater() {
        // The release from publishNewerReleaseOnJdkTls is found by the check the app runs at
        // start, so the dialog and the 我的 badge appear with no tap.
        waitForText("发现新版本")
        waitForText("1.2.7 (Build 20) 已可下载。")
        waitForText("我的·新版本")
        tap("稍后")
        rule.waitUntil(5_000) { !shown("发现新版本") }
        assertTrue(shown("我的") && !shown("我的·新版本"))
        // A forced check of the same release must not bring the dialog or badge back, because 稍后
        // acknowledged it.
        runBlocking { AISGraph.updates.check(force = true) }
        rule.waitForIdle()
        assertFalse(shown("发现新版本") || shown("我的·新版本"))
    }

    @Test
    fun updateScreenDownloadsVerifiesAndStartsInstaller() {
        // The served APK is signed by signer.der, so the signer check passes. Allowing package
        // installs lets the installer start directly.
        installedSignedBy(File(releaseDir, "signer.der"))
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        tap("查看更新")
        waitForText("版本更新")
        waitForText(NOTES)
        tap("下载并安装")
        // Waits for the download and verification to finish, which ends in the installer activity.
        rule.waitUntil(15_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val installer = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content", installer.data?.scheme)
        // The APK is shared through the app's content provider under this authority, with a read
        // grant.
        assertEquals("com.beltelor.ais.release-files", installer.data?.authority)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The downloaded file must match the served file byte for byte.
        assertArrayEquals(File(releaseDir, "ais-update.apk").readBytes(), apk.readBytes())

        // Once the install permission is revoked, 继续安装 must send the user to the unknown-sources
        // settings for this package.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(false)
        tap("继续安装")
        waitForText("请允许 AIS 安装应用后返回此页，点击“继续安装”。")
        val settings = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.beltelor.ais"), settings.data)
    }

    @Test
    fun mismatchedOrWronglySignedApkIsRefused() {
        installedSignedBy(File(releaseDir, "signer.der"))
        try {
            // The stub serves the same APK file whatever release is published. Announcing 1.2.8
            // build 21 therefore makes the download disagree with the release.
            stub.publishRelease("1.2.8", "21", 21, NOTES)
            tap("查看更新")
            waitForText("最新版本  1.2.8 (Build 21)")
            tap("下载并安装")
            waitForText("下载的 APK 与发布版本不一致，请稍后重试")

            stub.publishRelease("1.2.7", "20", 20, NOTES)
            // Switching the installed signer to a different certificate makes the correct 1.2.7
            // download fail the signer check.
            installedSignedBy(File(releaseDir, "build/tls.der"))
            tap("重新检查更新")
            waitForText("最新版本  1.2.7 (Build 20)")
            tap("下载并安装")
            waitForText("安装包签名与当前应用不一致")
        } finally {
            stub.publishRelease("1.2.7", "20", 20, NOTES)
        }
        // Neither refusal may start an installer, and each must remove the downloaded file.
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        assertFalse(apk.exists())
    }

    companion object {
        /**
         * The release notes the update screen must show word for word.
         */
        private const val NOTES = "- 新增批量导出\n- 修复已知问题"

        /**
         * OkHttp's original platform, kept so that restoreSeedRelease can put it back.
         */
        private var platform: Platform? = null

        /** OkHttp keeps the platform it found first: Conscrypt's, whose trust manager ignores the stub's trust store. */
        @JvmStatic
        @BeforeClass
        fun publishNewerReleaseOnJdkTls() {
            // Published before any test starts, so the app's first check already finds 1.2.7.
            TestStub.server.publishRelease("1.2.7", "20", 20, NOTES)
            platform = Platform.get()
            Security.removeProvider("Conscrypt")
            // Makes OkHttp detect its platform again now that Conscrypt is no longer registered.
            Platform.resetForTests()
        }

        @JvmStatic
        @AfterClass
        fun restoreSeedRelease() {
            // Puts back the seed release and OkHttp's earlier platform for the test classes that
            // run later.
            TestStub.server.publishRelease("1.2.6", "19", 19, "- 当前版本")
            platform?.let { Platform.resetForTests(it) }
        }
    }
}
