package com.beltelor.ais

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.stub.StubServer
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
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

    private var applyWrites: ObserverHandle? = null

    /**
     * Applies snapshot writes on the main thread, as the app's own global snapshot manager does. Its dispatcher is
     * static and can stay stuck on a main-looper message that Robolectric dropped when an earlier test ended; writes
     * then wait unapplied and Compose never gets idle. The rule resumes the screens' coroutines on the IO threads that
     * answer them, so a write there waits until the main thread has applied it: applied beside a composition running
     * on the main thread, it can come too early for that composition to notice it.
     */
    @Before
    fun applySnapshotWrites() {
        val main = Handler(Looper.getMainLooper())
        val posted = AtomicBoolean()
        applyWrites = Snapshot.registerGlobalWriteObserver {
            if (Looper.myLooper() == main.looper) {
                if (posted.compareAndSet(false, true)) main.post { posted.set(false); Snapshot.sendApplyNotifications() }
            } else {
                val applied = CountDownLatch(1)
                main.post { Snapshot.sendApplyNotifications(); applied.countDown() }
                applied.await(1, TimeUnit.SECONDS)
            }
        }
    }

    @After
    fun stopApplyingWrites() {
        applyWrites?.dispose()
    }

    fun waitForText(text: String, timeoutMillis: Long = 5_000) =
        rule.waitUntil(timeoutMillis) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for the text, then clicks the first node showing it. */
    fun click(text: String) {
        waitForText(text)
        rule.onAllNodesWithText(text)[0].performClick()
    }

    /**
     * Opens a dialog while the stub holds its answers (its routes run under its lock) until the dialog is composed: the
     * compose rule resumes effects on the IO threads, and a state write racing a dialog's first composition is never
     * redrawn.
     */
    fun openHoldingStub(open: () -> Unit) = synchronized(stub) {
        open()
        rule.waitForIdle()
    }

    fun openTab(title: String) {
        waitForText(title)
        rule.onNodeWithText(title).performClick()
    }
}
