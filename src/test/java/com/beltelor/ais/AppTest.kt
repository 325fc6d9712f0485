package com.beltelor.ais

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.stub.StubServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the stub server once and points the app's gateways and download at it before the app starts. */
object TestStub {
    val server: StubServer by lazy {
        StubServer().start().also {
            System.setProperty("GLOBAL_BASE_URL", it.baseUrl)
            System.setProperty("CN_BASE_URL", it.baseUrl)
            System.setProperty("APK_URL", it.apkUrl)
        }
    }
}

/** The app as AISApplication builds it, against the stub; no activity. */
@RunWith(RobolectricTestRunner::class)
abstract class StubTest {
    val stub get() = TestStub.server

    /** Registers a new user (100 points on the stub) through SessionStore and leaves it signed in. */
    fun registerUser(inviteCode: String = ""): String {
        val email = "u${UUID.randomUUID().toString().take(8)}@ais.test"
        runBlocking {
            assertTrue(AISGraph.session.sendCode(email, "register"))
            assertTrue(AISGraph.session.register(email, stub.codeFor(email, "register")!!, "测试用户", "", inviteCode))
        }
        return email
    }

    val token: String get() = AISGraph.session.state.value.session!!.accessToken

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() {
            TestStub.server
        }
    }
}

/** MainActivity started through the compose rule, against the stub. */
abstract class AppTest : StubTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    fun waitForText(text: String, timeoutMillis: Long = 5_000) =
        rule.waitUntil(timeoutMillis) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for the text, then clicks the first node showing it. */
    fun click(text: String) {
        waitForText(text)
        rule.onAllNodesWithText(text)[0].performClick()
    }

    fun openTab(title: String) {
        waitForText(title)
        rule.onNodeWithText(title).performClick()
    }
}
