/*
 * Checks the splash version text and the tabs. It then checks that a saved session is restored
 * after the graph and activity are rebuilt, and that the stub receives an activity ping at start
 * and every five minutes, always for the session that is current.
 */
package com.beltelor.ais

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.beltelor.ais.data.AISGraph
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun splashThenTabs() {
        // The version text is asserted at once, without waiting, so it must be on the first frame.
        rule.onNodeWithText("版本 1.2.6（19）").assertExists()
        listOf("首页", "模板", "创作", "任务", "我的").forEach { waitForText(it) }
    }

    @Test
    fun savedSessionIsRestoredAndPingedEveryFiveMinutes() {
        val email = registerUser()
        val saved = token
        val context = ApplicationProvider.getApplicationContext<Context>()
        val stored = context.getSharedPreferences("ais_credentials", Context.MODE_PRIVATE).all.values
        // The credentials file holds values, none of which contains the raw token.
        assertTrue(stored.isNotEmpty() && stored.none { it.toString().contains(saved) })
        // A new graph has only what SecureCredentialStore wrote; the activity starts again on it.
        AISGraph.initialize(context)
        rule.activityRule.scenario.recreate()
        rule.waitUntil(5_000) { AISGraph.session.state.value.session?.accessToken == saved }
        // The restored session is pinged once on start.
        rule.waitUntil(5_000) { stub.pings[saved] == 1 }
        openTab("我的")
        waitForText(email)
        fiveMinutes()
        rule.waitUntil(5_000) { stub.pings[saved] == 2 }

        AISGraph.session.signOut()
        // Once signed out, five minutes pass with no ping for the old token.
        fiveMinutes()
        registerUser()
        val next = token
        fiveMinutes()
        // The new token gets its first ping after five minutes, while the old count stays at 2.
        rule.waitUntil(5_000) { stub.pings[next] == 1 }
        assertEquals(2, stub.pings[saved])
    }

    private fun fiveMinutes() {
        // Advances the main looper's clock by five minutes and runs everything due, then lets
        // compose settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        rule.waitForIdle()
    }
}
