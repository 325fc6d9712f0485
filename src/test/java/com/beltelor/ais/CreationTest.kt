/*
 * Drives the creation screen against the stub: prompt optimization, option chips, reference images
 * from a shadowed photo picker, quoting, confirmation and job creation, plus a signed-out user
 * whose balance is too low. tap waits for an enabled node, pick answers the picker with a seed
 * asset's bytes, and quoteAndConfirm confirms a quote and returns the newest image job. Assertions
 * read the stub's jobs, including request bodies and headers, along with its nonces and
 * transactions.
 */
package com.beltelor.ais

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CreationTest : AppTest() {
    /** Waits until a node showing the text can be used (options and state loaded), then scrolls to it and clicks it. */
    private fun tap(text: String, substring: Boolean = false) {
        // Requiring isEnabled makes the helper wait until options and state have loaded, not just
        // until the label appears.
        val enabled = hasText(text, substring) and isEnabled()
        rule.waitUntil(5_000) { rule.onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(enabled)[0].performScrollTo().performClick()
    }

    /** Taps the add button and answers the photo picker with a PNG of the stub's seed asset. */
    private fun pick(assetId: String): ByteArray {
        // The image bytes come from the stub's asset, so the uploaded bytes can later be compared
        // with the asset's bytes.
        val bytes = stub.assets[assetId]!!.bytes
        val file = File(rule.activity.cacheDir, "$assetId.png").apply { writeBytes(bytes) }
        tap("添加参考图", substring = true)
        // Robolectric recorded the picker launch instead of starting it; its intent is taken here
        // and answered with RESULT_OK and a file Uri.
        val started = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // receiveResult runs on the UI thread because it delivers the activity result to the
        // screen.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        return bytes
    }

    /**
     * jobsBefore counts the user's image jobs before the tap; the helper waits until the count
     * rises and returns the highest-seq job.
     */
    private fun quoteAndConfirm(points: Int, userId: String, jobsBefore: Int) = run {
        tap("获取报价并生成")
        waitForText("预计消耗 $points 点。确认后才会上传参考图并创建任务。")
        click("确认生成")
        rule.waitUntil(10_000) { stub.jobs.values.count { it.userId == userId && it.jobType == "image_generate" } > jobsBefore }
        stub.jobs.values.filter { it.userId == userId && it.jobType == "image_generate" }.maxBy { it.seq }
            .also { waitForText("创作任务已提交 · #${it.id}，可在“任务”查看进度。", 10_000) }
    }

    @Test
    fun optimizesPromptThenQuotesConfirmsAndCreatesJobs() {
        val user = stub.user(registerUser())!!
        tap("选择方向")
        click("轻奢")
        openTab("创作")
        waitForText("方向：轻奢")
        // "香水，" is 3 characters, so 330 repeats give a 990-character prompt.
        rule.onNode(hasSetTextAction()).performTextInput("香水，".repeat(330))
        tap("优化描述", substring = true)
        waitForText("优化描述将消耗 2 点。")
        click("确认优化")
        // The optimization is done once the stub has stored output for the user's job.
        rule.waitUntil(10_000) { stub.jobs.values.any { it.userId == user.id && it.outputJson != null } }
        val rewritten = JsonParser.parseString(stub.jobs.values.first { it.userId == user.id }.outputJson).asJsonObject["imagePrompt"].asString
        assertTrue(rewritten.length > 1000)
        // The field is expected to show the first 1000 characters of a rewrite that is longer than
        // 1000.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText(rewritten.take(1000))).fetchSemanticsNodes().isNotEmpty() }

        listOf("横版", "16:9", "高清 2K", "专业模型", "光晕", "投影", "影棚光").forEach { tap(it) }
        val first = pick("cover-white")
        pick("cover-poster")
        val third = pick("cover-scene")
        // Index 1 removes the second picked image, cover-poster, so only the first and third are
        // uploaded.
        rule.onAllNodesWithContentDescription("移除图片")[1].performScrollTo().performClick()

        // jobsBefore is 0 because the helper counts only image_generate jobs, not the optimization
        // job.
        val job = quoteAndConfirm(40, user.id, 0)
        val body = job.body
        assertEquals(rewritten.take(1000), body["prompt"].asString)
        listOf("aspectRatio" to "16:9", "resolution" to "2K", "selectedDisplayModelKey" to "ais-pro", "orientation" to "landscape",
            "style" to "preset-luxury", "pricingSnapshotVersion" to stub.pricingVersion).forEach { (k, v) -> assertEquals(k, v, body[k].asString) }
        assertEquals(JsonParser.parseString("""["fx-glow","fx-shadow"]"""), body["selectedEffects"])
        assertEquals(JsonParser.parseString("""{"lighting":["light-studio"]}"""), body["selectedAttributes"])
        assertEquals(40, body["localCalculatedPoints"].asInt)
        assertTrue(body["pricingSnapshotToken"].asString.startsWith("ps-"))
        assertEquals(job.referenceAssetIds, body["referenceAssetIds"].asJsonArray.map { it.asString })
        // The order and bytes of the referenced assets must equal those of the first and third
        // picked images.
        assertEquals(listOf(first, third).map { it.toList() }, job.referenceAssetIds.map { stub.assets[it]!!.bytes.toList() })
        assertTrue(job.referenceAssetIds.all { stub.assets[it]!!.ownerId == user.id })
        val nonce = job.headers["X-AIS-Nonce"]!!
        // The request's nonce must be recorded as used and bound to this user.
        assertTrue(nonce in stub.usedNonces && stub.nonces[nonce] == user.id)

        // A direction attribute outranks the preset chosen on Home.
        tap("海报")
        // The second image job costs 48 points, and the earlier image job makes jobsBefore 1.
        val second = quoteAndConfirm(48, user.id, 1)
        assertEquals("dir-poster", second.body["style"].asString)
        assertEquals(JsonParser.parseString("""{"lighting":["light-studio"],"direction":["dir-poster"]}"""), second.body["selectedAttributes"])
        // From 100 points, 2 for optimizing, 40 and 48 for the two jobs leave 10.
        assertEquals(100 - 2 - 40 - 48, user.points)
        val charges = stub.transactions.filter { it.userId == user.id && it.changePoints < 0 }
        assertEquals(listOf(-2, -40, -48), charges.map { it.changePoints })
        // drop(1) skips the optimization charge, so the remaining charges must point at the two
        // image jobs.
        assertEquals(listOf(job.id, second.id), charges.drop(1).map { it.jobId })
    }

    @Test
    fun signedOutIsAskedToSignInAndRefusalShowsServerMessage() {
        val poor = stub.user("poor@ais.test")!!
        val jobsBefore = stub.jobs.values.count { it.userId == poor.id }
        openTab("创作")
        rule.onNode(hasSetTextAction()).performTextInput("一瓶香水")
        tap("获取报价并生成")
        // Asking for a quote while signed out brings up the login dialog.
        waitForText("登录 AIS")
        rule.onNode(hasSetTextAction() and hasText("邮箱")).performTextInput("poor@ais.test")
        rule.onNode(hasSetTextAction() and hasText("密码")).performTextInput("poor1234")
        rule.onAllNodesWithText("登录").onLast().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("登录 AIS").fetchSemanticsNodes().isEmpty() }
        // The balance is read after sign-in, since the refusal message and the final check both
        // use it.
        val points = poor.points
        tap("获取报价并生成")
        waitForText("预计消耗 10 点。确认后才会上传参考图并创建任务。")
        click("确认生成")
        waitForText("积分不足：需要 10 积分，当前可用 $points 积分", 10_000)
        // The refusal must leave no new job and an unchanged balance.
        assertEquals(jobsBefore, stub.jobs.values.count { it.userId == poor.id })
        assertEquals(points, poor.points)
    }
}
