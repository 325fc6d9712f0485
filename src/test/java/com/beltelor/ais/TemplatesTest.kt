/*
 * Runs Compose UI tests on the app's template tab against the stub server, whose records the test
 * reads through stub: searching and opening a template, checking that the ratio, resolution and
 * model options follow each template, and applying a template from start to finish. openTemplate
 * is the shared first step. It waits for 画面比例, a label that appears only once a template's detail
 * is open. The apply test meets the client's checks in the order the app raises them (login,
 * reference image, required text) before it confirms. It then reads the job, the asset and the
 * user's balance straight from the stub's maps.
 */
package com.beltelor.ais

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TemplatesTest : AppTest() {
    /**
     * Leaves a template's detail open. Close it with 关闭 before opening another one, as
     * optionsFollowTheTemplateSpecs does.
     */
    private fun openTemplate(name: String) {
        openTab("模板")
        seeCard(name)
        click(name)
        waitForText("画面比例")
    }

    /**
     * Each text must have no matching node at all. A node that exists but is hidden or disabled
     * would fail this check.
     */
    private fun assertAbsent(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertDoesNotExist() }

    @Test
    fun listSearchOpenAndClose() {
        openTab("模板")
        listOf("促销海报", "白底主图", "场景合成").forEach { seeCard(it) }
        rule.onNode(hasSetTextAction() and hasText("搜索模板")).performTextInput("scene")
        // An English keyword has to leave only the card whose Chinese name is shown. The stub's
        // style-templates route matches the keyword case-insensitively against both the Chinese
        // and English names and descriptions. The test polls for up to 5 seconds instead of
        // asserting at once.
        rule.waitUntil(5_000) { !inGrid("促销海报") && !inGrid("白底主图") && inGrid("场景合成") }
        click("场景合成")
        waitForText("画面比例")
        // Two nodes are expected: the card that stays in the grid and the title in the opened
        // detail.
        assertEquals(2, rule.onAllNodesWithText("场景合成").fetchSemanticsNodes().size)
        click("关闭")
        rule.gone("画面比例")
        // Closing the detail must keep the search result, so the filtered card is still in the
        // grid.
        assertTrue(inGrid("场景合成"))
    }

    @Test
    fun optionsFollowTheTemplateSpecs() {
        openTemplate("白底主图")
        listOf("1:1", "1K", "2K", "专业模型").forEach { waitForText(it) }
        rule.onNodeWithText("标准模型").assertIsSelected()
        // A model the template lists but the user may not choose is shown disabled, not hidden.
        rule.onNodeWithText("旗舰模型").assertIsNotEnabled()
        // Options the template does not offer must be missing entirely. The poster model selected
        // in the next template is among them.
        assertAbsent("3:4", "16:9", "4K", "海报文字模型")
        click("关闭")
        openTemplate("促销海报")
        listOf("9:16", "2K").forEach { waitForText(it) }
        rule.onNodeWithText("3:4").assertIsSelected()
        rule.onNodeWithText("海报文字模型").assertIsSelected()
        assertAbsent("1:1", "16:9", "4K")
    }

    @Test
    fun applyTemplateUploadsAndCreatesTheJob() {
        openTemplate("促销海报")
        // Tapping while logged out must stop at the login prompt before anything else is checked.
        tap("获取报价并生成")
        waitForText("请先登录后使用模板")
        // Registers only after the first refusal, so the template that is already open is reused.
        // stub.user looks the user up by the e-mail registerUser returns; the !! fails the test if
        // no such user exists.
        val user = stub.user(registerUser())!!
        tap("获取报价并生成")
        waitForText("请上传模板要求的参考图片")

        val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0)
        // The decoded bytes go into the activity's cache so they can later be compared byte for
        // byte with the stored asset.
        val file = File(rule.activity.cacheDir, "product.png").apply { writeBytes(png) }
        tap("选择图片")
        // Tapping 选择图片 launches an activity for a result. Robolectric records it, and
        // receiveResult answers it with a file URI as if the user had picked that file.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitForText("已选择 · 更换图片")
        tap("获取报价并生成")
        waitForText("请填写模板要求的文案")
        rule.onNode(hasSetTextAction() and hasText("主标题 *")).performScrollTo().performTextInput("春季上新")
        tap("获取报价并生成")
        waitForText("确认模板生成")
        // This confirmation text must appear before any upload or job request. The 14 points are
        // what the stub's quote gives for this template.
        waitForText("预计消耗 14 点。确认后才会上传图片并创建任务。")
        click("确认生成")

        // The job is created only after 确认生成, so the test polls the stub for it. single() then
        // fails if a second job was created for the same user.
        rule.waitUntil(5_000) { stub.jobs.values.any { it.userId == user.id } }
        val job = stub.jobs.values.single { it.userId == user.id }
        waitForText("模板任务已提交 · #${job.id}，可在“任务”查看进度。")
        assertEquals("tpl-poster", job.styleTemplateId)
        assertEquals(14, job.pointCost)
        // 86 is the balance left after newJob on the stub charges the 14-point cost.
        assertEquals(86, user.points)
        val body = job.body
        assertEquals("3:4", body["aspectRatio"].asString)
        assertEquals("1K", body["resolution"].asString)
        assertEquals("春季上新", body["textValues"].asJsonObject["headline"].asString)
        // Only the headline was typed. The subline value reaches the request body even though no
        // one entered it.
        assertEquals("限时优惠", body["textValues"].asJsonObject["subline"].asString)
        assertEquals("ais-poster", body["selectedDisplayModelKey"].asString)
        // The stub refuses generation with 409 when pricingRulesVersion differs from its
        // pricingVersion, or when localCalculatedPoints differs from its own price.
        assertEquals(stub.pricingVersion, body["pricingRulesVersion"].asString)
        assertEquals(14, body["localCalculatedPoints"].asInt)
        assertFalse(body["clientRequestId"].asString.isBlank())
        // The job's single reference id must name an asset the stub holds. The route's ownAsset
        // check requires that the same user owns it.
        val asset = stub.assets[body["referenceAssetIds"].asJsonArray.single().asString]!!
        assertEquals(listOf(asset.id), job.referenceAssetIds)
        assertEquals(user.id, asset.ownerId)
        // The stub keeps the upload's multipart form fields as they arrived, so this checks the
        // role the app sent with the image.
        assertEquals("template_image_slot", asset.fields["referenceRole"])
        assertArrayEquals(png, asset.bytes)
    }
}
