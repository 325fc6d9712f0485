/*
 * Covers the memory center end to end against the stub: adding two memories, searching, editing,
 * disabling and re-enabling one, confirming a proposed memory and deleting one. After the UI steps
 * it checks the stub's stored Memory objects, whose rowVersion rises with each edit or status
 * change. Rows are found through the memory text that sits beside their buttons.
 */
package com.beltelor.ais

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.stub.Memory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

// A phone-sized window, so the memory list below the form has room for its rows.
@Config(qualifiers = "w411dp-h891dp")
class MemoryTest : AppTest() {
    /**
     * Matches the editable node whose text is the given label, which is how each form field is
     * told apart.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * Finds the node matching matcher that sits beside the node showing content, so it lands on a
     * button in that memory's row.
     */
    private fun onRow(content: String, matcher: SemanticsMatcher) = rule.onNode(matcher and hasAnySibling(hasText(content)))

    @Test
    fun addSearchEditToggleAndDeleteMemories() {
        val user = stub.user(registerUser())!!
        // Rereads the stub on each call, so it sees memories added after this point.
        fun mine() = stub.memories.values.filter { it.userId == user.id }
        openTab("我的")
        rule.onNode(hasText("记忆中心")).performScrollTo().performClick()
        waitForText("暂无记忆。你可以添加品牌偏好、产品事实或常用创作规则。")
        listOf("品牌主色为墨绿色", "产品图保留 Logo").forEach { text ->
            field("添加一条创作记忆").performTextInput(text)
            click("保存记忆")
            // The stub must hold the text as a confirmed memory of this user before the next one
            // is typed.
            rule.waitUntil(5_000) { mine().any { it.content == text && it.status == "confirmed" } }
            // The form clears its text once the app has the answer.
            rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().isEmpty() }
        }
        // The newer memory is inserted above the one in view; the list keeps the older one in view.
        waitForText("品牌主色为墨绿色")

        // Searching for logo drops the green-colour memory and keeps the Logo one.
        field("搜索记忆").performTextInput("logo")
        click("搜索")
        rule.gone("品牌主色为墨绿色")
        waitForText("产品图保留 Logo")

        onRow("产品图保留 Logo", hasContentDescription("编辑")).performClick()
        field("编辑记忆").performTextClearance()
        field("编辑记忆").performTextInput("产品图保留 Logo 与包装")
        click("保存修改")
        rule.gone("产品图保留 Logo")
        waitForText("添加一条创作记忆")
        waitForText("产品图保留 Logo 与包装")
        val memory = mine().single { it.content.contains("Logo") }
        // The edit raises rowVersion to 2.
        assertEquals("产品图保留 Logo 与包装" to "2", memory.content to memory.rowVersion)

        onRow("产品图保留 Logo 与包装", hasText("停用")).performClick()
        waitForText("personal · preference · disabled")
        // memory is the stub's stored object, so without refetching it shows that disabling moved
        // rowVersion to 3.
        assertEquals("disabled" to "3", memory.status to memory.rowVersion)
        onRow("产品图保留 Logo 与包装", hasText("启用")).performClick()
        waitForText("personal · preference · confirmed")
        assertEquals("confirmed", memory.status)
        val version = memory.rowVersion
        // delete is not a status this call accepts: it throws IllegalArgumentException and the
        // stored rowVersion stays unchanged.
        fails<IllegalArgumentException> { AISGraph.repository.changeMemoryStatus(memory.id, "delete", token) }
        assertEquals(version, memory.rowVersion)

        // A proposed memory is put straight into the stub; clicking 搜索 reloads the list so that it
        // shows.
        val proposed = Memory("mem-p-${user.id}", 0, user.id, "建议：Logo 放在右下角", "global", "general", "proposed", 1)
        stub.memories[proposed.id] = proposed
        click("搜索")
        waitForText("global · general · proposed")
        // Enabling a proposed memory turns it confirmed.
        onRow("建议：Logo 放在右下角", hasText("启用")).performClick()
        waitForText("global · general · confirmed")
        assertEquals("confirmed", proposed.status)

        onRow("产品图保留 Logo 与包装", hasContentDescription("删除")).performClick()
        waitForText("删除记忆")
        click("删除")
        rule.gone("产品图保留 Logo 与包装")
        // After the delete, the user keeps the first memory and the now confirmed proposed one.
        assertEquals(setOf("品牌主色为墨绿色", "建议：Logo 放在右下角"), mine().map { it.content }.toSet())
    }
}
