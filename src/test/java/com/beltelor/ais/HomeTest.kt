/*
 * Holds compose-test helpers that the other UI tests share, plus two test classes. HomeTest walks
 * the home screen: the direction picker with its search, each shortcut into its tab or dialog, and
 * registration removing the sign-in entry. DeepLinkTest launches MainActivity with VIEW intents
 * and checks that only a share link of the expected host and shape opens the case detail.
 */
package com.beltelor.ais

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.ApiException
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/**
 * Waits until no node shows the text; waitUntil throws after 5 s if one remains.
 */
internal fun ComposeTestRule.gone(text: String) =
    waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Clicks the node showing [text], scrolled into view first. */
internal fun AppTest.tap(text: String) {
    // Waiting first ensures the lookup finds the node; index 0 picks the first when several nodes
    // show the same text.
    waitForText(text)
    rule.onAllNodesWithText(text)[0].performScrollTo().performClick()
}

/** Whether the lazy grid holds a card showing [title]; scrolls to it. */
internal fun AppTest.inGrid(title: String) =
    runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title)) }.isSuccess

/**
 * Retries inGrid until the card can be scrolled to, and fails after 5 s.
 */
internal fun AppTest.seeCard(title: String) = rule.waitUntil(5_000) { inGrid(title) }

/** The [index]th clickable node of the dialog that shows [text] (its icon buttons have no label). */
internal fun ComposeTestRule.dialogButton(text: String, index: Int) =
    onAllNodes(hasClickAction() and hasAnyAncestor(isDialog() and hasAnyDescendant(hasText(text))))[index]

class HomeTest : AppTest() {
    @Test
    fun copiesPresetPickerButtonsAndFullScreens() {
        waitForText("一句话，生成商品大片")
        waitForText("选择方向、上传产品图，AIS 帮你完成构图、布光与文案")
        tap("选择方向")
        waitForText("轻奢")
        // The Latin query tech hides the 轻奢 option while 科技 stays clickable.
        rule.onNode(hasSetTextAction() and hasText("搜索方向")).performTextInput("tech")
        rule.gone("轻奢")
        click("科技")
        rule.gone("选择创作方向")
        waitForText("冷色光效与几何")

        tap("开始创作")
        waitForText("方向：科技")
        // Each shortcut leaves home, so the home tab is reopened before the next one.
        openTab("首页")
        tap("风格模板")
        waitForText("搜索模板")
        openTab("首页")
        tap("创作任务")
        waitForText("登录后查看任务")
        openTab("首页")
        click("注册/登录")
        waitForText("登录后同步创作记录与积分")
        openTab("首页")

        tap("精选案例")
        waitForText("公开且通过审核的真实产品视觉成果")
        // Index 0 is the dialog's first clickable node; the gone check after it shows the click
        // closes the dialog.
        rule.dialogButton("公开且通过审核的真实产品视觉成果", 0).performClick()
        rule.gone("公开且通过审核的真实产品视觉成果")
        tap("项目创作")
        waitForText("让创作助手整理方向、素材与交付")
        rule.dialogButton("让创作助手整理方向、素材与交付", 0).performClick()
        rule.gone("让创作助手整理方向、素材与交付")

        // After registering, the home screen no longer offers 注册/登录.
        registerUser()
        rule.gone("注册/登录")
    }
}

/**
 * Extends StubTest rather than AppTest and uses an empty compose rule, so each test launches
 * MainActivity itself with the intent it needs.
 */
class DeepLinkTest : StubTest() {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The intent names MainActivity explicitly; use closes the scenario once check returns, so
     * every link starts a new activity.
     */
    private fun open(link: String, check: () -> Unit) =
        ActivityScenario.launch<MainActivity>(
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java),
        ).use { check() }

    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun shareLinkOpensTheJobDetail() = open("https://app.example/share/g-img-2") {
        waitForText("案例详情")
        waitForText("木桌上的咖啡杯，清晨阳光，浅景深")
        // A share id the stub does not know makes the repository throw an ApiException with code
        // 404.
        assertEquals(404, fails<ApiException> { AISGraph.repository.sharedGalleryJob("job-none") }.code)
    }

    @Test
    fun otherLinksOpenNoDetail() {
        // These are the rejected shapes: another host, a share path without an id, and one with an
        // extra segment. Each must land on home with neither the gallery dialog nor the detail
        // open.
        listOf("https://other.example/share/g-img-2", "https://app.example/share", "https://app.example/share/g-img-2/x").forEach { link ->
            open(link) {
                waitForText("一句话，生成商品大片")
                rule.gone("公开且通过审核的真实产品视觉成果")
                rule.gone("案例详情")
            }
        }
    }
}
