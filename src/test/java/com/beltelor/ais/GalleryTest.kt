/*
 * Drives the gallery as a user would: it filters the case grid by category, opens a case's detail,
 * shares it and starts a same-style creation from it. The share is checked through the intent
 * Robolectric records, and the other steps through texts on screen.
 */
package com.beltelor.ais

import android.content.Intent
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GalleryTest : AppTest() {
    @Test
    fun casesDetailShareAndMakeTheSame() {
        tap("精选案例")
        seeCard("极简香水主图")
        seeCard("户外咖啡场景")
        click("排版图")
        seeCard("促销海报")
        seeCard("白底主图")
        // inGrid returns false when no scroll can reach the title, so the layout filter has
        // dropped the perfume case.
        assertFalse(inGrid("极简香水主图"))
        click("商品图")
        seeCard("户外咖啡场景")
        click("户外咖啡场景")
        waitForText("案例详情")
        waitForText("木桌上的咖啡杯，清晨阳光，浅景深")
        waitForText("模型 ais-pro")
        waitForText("36 点")

        // This is the second clickable node of the detail dialog; the chooser assertions below
        // show it shares.
        rule.dialogButton("案例详情", 1).performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the case title, a newline, then a link ending in the gallery item id.
        assertEquals("户外咖啡场景\nhttps://gallery.example/share/g-img-2", send.getStringExtra(Intent.EXTRA_TEXT))

        tap("制作同款")
        waitForText("描述需求，生成产品视觉")
        // Making the same closes both the detail and the gallery dialog.
        rule.gone("案例详情")
        rule.gone("公开且通过审核的真实产品视觉成果")
    }
}
