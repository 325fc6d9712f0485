package com.beltelor.ais

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun splashThenTabs() {
        rule.onNodeWithText("让 AI 创作更简单").assertExists()
        listOf("首页", "模板", "创作", "任务", "我的").forEach { waitForText(it) }
    }
}
