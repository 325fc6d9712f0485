package com.beltelor.ais

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import kotlin.system.exitProcess
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the stub server, boots MainActivity under Robolectric pointed at it,
 * waits out the splash, prints the texts the home screen shows and saves a PNG of the screen. Robolectric
 * builds its sandbox from a JUnit runner, so main() hands one class to JUnitCore. The PNG needs Robolectric's
 * native graphics, which exist for x86_64 Linux only; elsewhere only the texts are printed.
 */
fun main() {
    val native = System.getProperty("os.arch") in setOf("amd64", "x86_64")
    val result = JUnitCore.runClasses(if (native) LaunchWithPicture::class.java else LaunchApp::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
open class LaunchApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        println("launcher: stub server at ${TestStub.server.baseUrl}")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("首页").fetchSemanticsNodes().isNotEmpty() }
        // The hero shows the app name until the server's copies arrive.
        val appName = rule.activity.getString(R.string.app_name)
        runCatching { rule.waitUntil(10_000) { rule.onAllNodesWithText(appName).fetchSemanticsNodes().isEmpty() } }
        rule.waitForIdle()
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            .forEach { println("home: $it") }
        if (javaClass.isAnnotationPresent(GraphicsMode::class.java)) {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File("target/screenshots/home.png").absoluteFile
            out.parentFile.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("launcher: picture of the home screen saved to $out")
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() {
            TestStub.start()
        }
    }
}

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchWithPicture : LaunchApp()
