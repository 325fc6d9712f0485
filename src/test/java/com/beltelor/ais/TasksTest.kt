/*
 * Checks the task tab. Signed out, it links to sign-in. Signed in, a job created through the
 * repository shows in progress, completes while the list polls, and can be continued and deleted
 * from its detail.
 */
package com.beltelor.ais

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.beltelor.ais.data.AISGraph
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TasksTest : AppTest() {
    @Test
    fun signedOutOffersSignInOnAccountTab() {
        openTab("任务")
        waitForText("登录后查看任务")
        click("登录")
        waitForText("登录后同步创作记录与积分")
        // The task tab's sign-in prompt is no longer on screen.
        assertEquals(0, rule.onAllNodesWithText("登录后查看任务").fetchSemanticsNodes().size)
    }

    @Test
    fun listPollsActiveJobUntilDoneThenDetailContinuesAndDeletes() {
        registerUser()
        // The job is created directly through the repository at 1:1 and 1K, with no preset,
        // attributes or references.
        val id = runBlocking {
            val repo = AISGraph.repository
            val quote = repo.imageQuote("square", "1:1", "1K", false, "ais-standard", emptyMap(), token)
            repo.createImageJob("木桌上的咖啡杯", null, "square", "1:1", "1K", false, false, "ais-standard", emptyMap(), emptyList(), quote, token)
        }
        openTab("任务")
        // The list first shows the job at 50 percent and processing.
        waitForText("50% · 任务处理中")
        // The 5 s poll delay runs on the compose clock; the card's "已完成" then joins the summary's.
        rule.mainClock.advanceTimeBy(5_000)
        rule.waitUntil(15_000) { rule.onAllNodesWithText("已完成").fetchSemanticsNodes().size == 2 }
        // The stub also holds the job as completed.
        assertEquals("completed", stub.jobs[id]!!.status)
        click("木桌上的咖啡杯")
        waitForText("任务编号：$id")
        // 继续修改 leads to the creation form.
        rule.onNodeWithText("继续修改").performScrollTo().performClick()
        waitForText("获取报价并生成")

        openTab("任务")
        click("木桌上的咖啡杯")
        waitForText("任务详情")
        rule.onNodeWithContentDescription("删除").performClick()
        waitForText("删除任务")
        click("删除")
        waitForText("还没有创作任务")
        // Deleting removes the job from the stub and its title from the list.
        assertFalse(stub.jobs.containsKey(id))
        assertEquals(0, rule.onAllNodesWithText("木桌上的咖啡杯").fetchSemanticsNodes().size)
    }
}
