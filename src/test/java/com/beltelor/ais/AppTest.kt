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
import com.beltelor.ais.stub.AndroidKeyStoreStub
import com.beltelor.ais.stub.StubServer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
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

/**
 * Starts the stub server once and points the app's gateways and download at it before the app starts; [start] also
 * registers the Android Keystore stand-in.
 */
object TestStub {
    val server: StubServer by lazy {
        StubServer().start().also {
            System.setProperty("GLOBAL_BASE_URL", it.baseUrl)
            System.setProperty("CN_BASE_URL", it.baseUrl)
            System.setProperty("APK_URL", it.apkUrl)
        }
    }

    fun start() = server.also { AndroidKeyStoreStub.install() }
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
            TestStub.start()
        }
    }
}

/** MainActivity started through the compose rule, against the stub. */
abstract class AppTest : StubTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private var applyWrites: ObserverHandle? = null
    private var applied: ObserverHandle? = null

    /**
     * Keeps snapshot writes from racing the main thread, as on a device. The app's own global snapshot manager applies
     * writes from a static dispatcher that can stay stuck on a main-looper message that Robolectric dropped when an
     * earlier test ended: main-thread writes are applied from a main-looper message instead. The rule resumes the
     * screens' coroutines on the IO threads that answer them and applies their writes there: such a thread holds the
     * main thread between two of its messages (so no frame is drawn) from its first write until the writes are applied.
     */
    @Before
    fun applySnapshotWrites() {
        val main = Handler(Looper.getMainLooper())
        val posted = AtomicBoolean()
        val holding = ConcurrentHashMap<Thread, CountDownLatch>()
        applyWrites = Snapshot.registerGlobalWriteObserver {
            if (Looper.myLooper() == main.looper) {
                if (posted.compareAndSet(false, true)) main.post { posted.set(false); Snapshot.sendApplyNotifications() }
            } else if (!holding.containsKey(Thread.currentThread())) {
                val held = CountDownLatch(1)
                val release = CountDownLatch(1)
                main.post { held.countDown(); release.await(2, TimeUnit.SECONDS) }
                if (held.await(2, TimeUnit.SECONDS)) holding[Thread.currentThread()] = release else release.countDown()
            }
        }
        applied = Snapshot.registerApplyObserver { _, _ -> holding.keys.toList().forEach { holding.remove(it)?.countDown() } }
    }

    @After
    fun stopApplyingWrites() {
        applyWrites?.dispose()
        applied?.dispose()
    }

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
