/*
 * Checks project creation through the agent dialog for a signed-in user, that the stub stores the
 * name and description, and that opening the project shows them. Signed out, the same entry asks
 * for sign-in.
 */
package com.beltelor.ais

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

class ProjectsTest : AppTest() {
    @Test
    fun createAndOpenAProject() {
        val user = stub.user(registerUser())!!
        openTab("我的")
        tap("项目创作")
        waitForText("创作助手 Agent")
        // The second clickable node of the agent dialog opens the new-project form.
        rule.dialogButton("让创作助手整理方向、素材与交付", 1).performClick()
        waitForText("新建项目")
        rule.onNode(hasSetTextAction() and hasText("项目名称")).performTextInput("春季新品")
        rule.onNode(hasSetTextAction() and hasText("项目说明")).performTextInput("三款香水的主图与海报")
        click("创建项目")
        rule.gone("新建项目")
        waitForText("春季新品")
        // single fails unless this user has exactly one project.
        val project = stub.projects.values.single { it.userId == user.id }
        assertEquals("春季新品", project.name)
        assertEquals("三款香水的主图与海报", project.description)

        click("春季新品")
        // The description shows inside a longer text, followed by a blank line.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("三款香水的主图与海报\n\n", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // After opening, two nodes show the project name.
        assertEquals(2, rule.onAllNodesWithText("春季新品").fetchSemanticsNodes().size)
    }

    @Test
    fun signedOutAsksToSignIn() {
        tap("项目创作")
        waitForText("登录后使用项目创作助手")
    }
}
