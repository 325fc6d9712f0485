/*
 * Tests the app's update policy on two levels: the plain version rules in AppUpdatePolicy, and
 * AISGraph.updates as it checks the stub server, throttles repeated checks, remembers what was
 * acknowledged and reports errors. The steps of the second test depend on their order. Each
 * stub.publishRelease changes what the next check sees, and the ais_app_update prefs keep
 * last_check and acknowledged between checks. A forced check gets past the throttle. The finally
 * block puts the seed release back so later tests start again from 1.2.6 build 19.
 */
package com.beltelor.ais

import android.content.Context
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.AppUpdatePolicy.available
import com.beltelor.ais.data.AppUpdatePolicy.isNewer
import com.beltelor.ais.data.AppUpdateRelease
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class UpdatePolicyTest : StubTest() {
    @Test
    fun versionRules() {
        // Version parts compare as numbers, so 10 beats 9.
        assertTrue(isNewer("1.10", "1", "1.9", 19))
        // An extra .0 part with build 20 over 19 counts as newer.
        assertTrue(isNewer("1.2.6.0", "20", "1.2.6", 19))
        // The build number goes beyond the Int range, so it must parse without overflowing.
        assertTrue(isNewer("1.2.6", "99999999999", "1.2.6", 19))
        assertFalse(isNewer("1.2.6", "19", "1.2.6", 19))
        // A lower version loses even with a much higher build.
        assertFalse(isNewer("1.2.5", "99", "1.2.6", 19))
        // A version part that is not a number, or a build that is not a number (next line), gives
        // false instead of an error.
        assertFalse(isNewer("1.3-beta", "99", "1.2.6", 19))
        assertFalse(isNewer("1.2.6", "x", "1.2.6", 19))

        val next = AppUpdateRelease("1.2.7", "20", 20)
        // With a newer release, every status except UpToDate makes the update available.
        listOf("UpdateAvailable", "UpdateRequired", "Unknown").forEach { assertTrue(available(it, next, "1.2.6", 19)) }
        assertFalse(available("UpToDate", next, "1.2.6", 19))
        assertFalse(available("UpdateAvailable", null, "1.2.6", 19))
        // The status alone is not enough. 1.3.0 with the installed build 19 and 1.2.5 with build
        // 30 are both refused, so the build must rise and the version must not go back.
        assertFalse(available("UpdateAvailable", AppUpdateRelease("1.3.0", "19", 21), "1.2.6", 19))
        assertFalse(available("UpdateAvailable", AppUpdateRelease("1.2.5", "30", 21), "1.2.6", 19))
    }

    @Test
    fun checkThrottleAcknowledgeAndErrors() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("ais_app_update", Context.MODE_PRIVATE)
        val apk = File(app.cacheDir, "app_updates/ais-update.apk").apply { parentFile!!.mkdirs(); writeText("old") }
        fun state() = AISGraph.updates.state.value
        // runBlocking makes each check finish before the assertions that follow it read state().
        fun check(force: Boolean = false) = runBlocking { AISGraph.updates.check(force) }
        try {
            withGateways(closedUrl()) {
                check()
                assertEquals("网络连接失败，请检查网络后重试", state().error)
            }
            // A failed check still removes the previously downloaded APK. It records no
            // last_check, so the next check is not throttled.
            assertFalse(apk.exists())
            assertFalse(prefs.contains("last_check"))

            stub.publishRelease("1.2.7", "20", 20, "- 修复")
            check()
            assertEquals(AppUpdateRelease("1.2.7", "20", 20, "- 修复"), state().available)
            assertEquals(true to null, state().hasUnseenUpdate to state().error)
            stub.publishRelease("1.2.8", "21", 21, null)
            // This check is not forced and comes right after a successful one, so it is throttled
            // and keeps showing 1.2.7.
            check()
            assertEquals("1.2.7", state().available?.versionName)
            check(force = true)
            assertEquals("1.2.8" to true, state().available?.versionName to state().hasUnseenUpdate)

            AISGraph.updates.acknowledge()
            assertFalse(state().hasUnseenUpdate)
            // The acknowledgement is stored as versionName|buildNumber|releaseSequence.
            assertEquals("1.2.8|21|21", prefs.getString("acknowledged", null))
            check(force = true)
            assertFalse(state().hasUnseenUpdate)
            // Same version and build but a new sequence (22). It counts as unseen again, so all
            // three parts of the key matter.
            stub.publishRelease("1.2.8", "21", 22, null)
            check(force = true)
            assertTrue(state().hasUnseenUpdate)

            // The stub answers UpToDate for the installed 1.2.6 build 19. latest is filled in, but
            // nothing is available.
            stub.publishRelease("1.2.6", "19", 19, "- 当前版本")
            check(force = true)
            assertEquals("1.2.6", state().latest?.versionName)
            assertEquals(null to false, state().available to state().hasUnseenUpdate)

            // Two queued answers. A 503 whose body carries msg shows that message. An envelope
            // whose payload is only a string gives the generic error and clears latest.
            withMockServer(MockResponse().setResponseCode(503).setBody("""{"msg":"维护中"}"""), envelope("\"text\"")) {
                check(force = true)
                assertEquals("维护中", state().error)
                check(force = true)
                assertEquals("版本检查暂时不可用", state().error)
                assertNull(state().latest)
            }
        } finally {
            stub.publishRelease("1.2.6", "19", 19, "- 当前版本")
        }
    }
}
