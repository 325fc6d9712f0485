package com.beltelor.ais

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.beltelor.ais.data.AISGraph
import org.junit.Assert.assertEquals
import org.junit.Test

class AccountTest : AppTest() {
    @Test
    fun passwordLoginShowsUserAndBalance() {
        openTab("我的")
        click("登录")
        rule.onNode(hasSetTextAction() and hasText("邮箱")).performTextInput("demo@ais.test")
        rule.onNode(hasSetTextAction() and hasText("密码")).performTextInput("demo1234")
        rule.onAllNodes(hasText("登录"))[2].performClick()
        waitForText("演示用户")
        waitForText(stub.user("demo@ais.test")!!.points.toString())
        assertEquals("demo@ais.test", AISGraph.session.state.value.user?.email)
    }
}
