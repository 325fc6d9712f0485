package com.beltelor.ais

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.beltelor.ais.stub.StubServer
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

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    val stub get() = TestStub.server

    fun waitForText(text: String, timeoutMillis: Long = 5_000) =
        rule.waitUntil(timeoutMillis) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() {
            TestStub.server
        }
    }
}
