package com.beltelor.ais

import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GalleryTest : AppTest() {
    /** Waits until the lazy grid holds a card showing [title] and scrolls to it. */
    private fun seeCase(title: String) = rule.waitUntil(5_000) {
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title)) }.isSuccess
    }

    @Test
    fun casesDetailShareAndMakeTheSame() {
        tap("精选案例")
        seeCase("极简香水主图")
        seeCase("户外咖啡场景")
        click("排版图")
        seeCase("促销海报")
        seeCase("白底主图")
        rule.gone("户外咖啡场景")
        click("商品图")
        seeCase("户外咖啡场景")
        click("户外咖啡场景")
        waitForText("案例详情")
        waitForText("木桌上的咖啡杯，清晨阳光，浅景深")
        waitForText("模型 ais-pro")
        waitForText("36 点")

        rule.dialogButton("案例详情", 1).performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("户外咖啡场景\nhttps://app.example/share/g-img-2", send.getStringExtra(Intent.EXTRA_TEXT))

        tap("制作同款")
        waitForText("描述需求，生成产品视觉")
        rule.gone("案例详情")
        rule.gone("公开且通过审核的真实产品视觉成果")
    }
}
