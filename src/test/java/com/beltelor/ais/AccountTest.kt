/*
 * Drives the account flows through MainActivity against the stub server: password and code login,
 * registration with an invite code, sign-out and account deletion, the billing and invitation
 * dialogs, and the settings rows. Each test acts only through visible labels, using AppTest's
 * helpers plus the local type and tapLast. It then checks the result in three places:
 * AISGraph.session's state, the stub's own records and what SecureCredentialStore has persisted.
 */
package com.beltelor.ais

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.SecureCredentialStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A fresh store is loaded on every read, so each assertion sees what is persisted at that
     * moment; null means no credentials were kept.
     */
    private val stored get() = SecureCredentialStore(context).load()

    @Test
    fun passwordLoginShowsUserAndBalance() {
        openTab("我的")
        click("登录")
        type("邮箱", "demo@ais.test")
        type("密码", "demo1234")
        // Takes the third node whose text is exactly "登录" as the form's submit button, so a screen
        // change that adds or drops such a node shifts this index.
        rule.onAllNodes(hasText("登录"))[2].performClick()
        waitForText("演示用户")
        // The expected balance is read from the stub's user record, not hard-coded.
        waitForText(stub.user("demo@ais.test")!!.points.toString())
        assertEquals("demo@ais.test", AISGraph.session.state.value.user?.email)
    }

    @Test
    fun wrongPasswordShowsServerMessageThenCodeLoginSignsIn() {
        val email = registerUser()
        AISGraph.session.signOut()
        openTab("我的")
        click("登录")
        type("邮箱", email)
        type("密码", "wrong-password")
        tapLast("登录")
        waitForText("邮箱或密码错误")
        // A rejected password must leave neither an in-memory session nor stored credentials.
        assertNull(AISGraph.session.state.value.session)
        assertNull(stored)

        tapLast("验证码登录")
        tapLast("发送验证码")
        // Waits until the stub has issued a login code and the session has finished the send, so
        // the code exists before it is read.
        rule.waitUntil(5_000) { stub.codeFor(email, "login") != null && !AISGraph.session.state.value.isWorking }
        type("验证码", "x")
        tapLast("登录")
        waitForText("验证码错误或已过期")
        assertNull(stored)
        // The wrong code is removed by finding the editable node that now shows "x", then the real
        // one is typed.
        rule.onNode(hasSetTextAction() and hasText("x")).performTextClearance()
        type("验证码", stub.codeFor(email, "login")!!)
        tapLast("登录")
        rule.gone("登录 AIS")
        waitForText(email)
        // Only the successful code login writes credentials to the store.
        assertEquals(email, stored?.user?.email)
    }

    @Test
    fun registrationWithInviteCodeIsListedUnderInviter() {
        registerUser()
        // The inviter is looked up in the stub by the signed-in email to get its id and invite
        // code.
        val inviter = stub.users.values.first { it.email == AISGraph.session.state.value.user?.email }
        AISGraph.session.signOut()
        // nanoTime keeps the address unique, so the stub never sees it as already registered.
        val email = "r${System.nanoTime()}@ais.test"
        openTab("我的")
        click("登录")
        tapLast("注册")
        type("邮箱", email)
        tapLast("发送验证码")
        rule.waitUntil(5_000) { stub.codeFor(email, "register") != null && !AISGraph.session.state.value.isWorking }
        type("验证码", stub.codeFor(email, "register")!!)
        type("昵称", "受邀用户")
        type("邀请码（选填）", inviter.inviteCode)
        tapLast("注册")
        rule.gone("注册 AIS")
        waitForText("受邀用户")
        val invitee = stub.user(email)!!
        // The link is checked on both sides: the invitee's invitedBy field and a referral record.
        assertEquals(inviter.id, invitee.invitedBy)
        assertTrue(stub.referrals.any { it.inviterId == inviter.id && it.inviteeId == invitee.id })
    }

    @Test
    fun signOutAndDeleteAccountGoThroughConfirmation() {
        registerUser()
        openTab("我的")
        tapLast("退出登录")
        // tapLast picks the confirm dialog's "退出" rather than any earlier match on the screen.
        tapLast("退出")
        waitForText("登录")
        assertNull(AISGraph.session.state.value.session)
        assertNull(stored)

        // registerUser leaves the new user signed in, so the deletion part needs no separate
        // login.
        val email = registerUser()
        waitForText(email)
        tapLast("删除账号")
        tapLast("永久删除")
        waitForText("登录")
        assertNull(stub.user(email))
        assertNull(stored)
    }

    @Test
    fun billingAndInvitationDialogsShowTheServersNumbers() {
        val email = registerUser()
        val inviteCode = stub.user(email)!!.inviteCode
        // A second user registers with the first user's code. This credits the inviter 20 points
        // on top of the 100 from registering: 100 + 20 = 120, as the lines below expect.
        registerUser(inviteCode)
        // registerUser left the invitee signed in, so a code login switches back to the inviter.
        runBlocking {
            AISGraph.session.sendCode(email, "login")
            AISGraph.session.signInWithCode(email, stub.codeFor(email, "login")!!)
        }
        openTab("我的")
        waitForText("120")
        tapLast("积分流水")
        // Ledger rows show the change, the balance after it and the reason, with the newest entry
        // first.
        waitForText("20 点 · 余额 120 · 邀请奖励：测试用户")
        waitForText("100 点 · 余额 100 · 注册赠送")
        waitForText("普通会员 · 折扣 0%")
        tapLast("关闭")

        tapLast("邀请有礼")
        waitForText("邀请码：$inviteCode\n已邀请 1 位用户")
        waitForText("邀请链接：https://app.example/register?inviteCode=$inviteCode")
    }

    @Test
    fun settingsRowsClearImageCacheOpenTextsHelpAndUpdates() {
        val cache = context.cacheDir
        // The files are 2048 + 1024 + 512 = 3584 bytes, shown as 3.5 KB. Clearing removes
        // image_cache and coil_x, and leaves other.bin's 512 B.
        File(cache, "image_cache").mkdirs()
        File(cache, "image_cache/x").writeBytes(ByteArray(2048))
        File(cache, "coil_x").writeBytes(ByteArray(1024))
        File(cache, "other.bin").writeBytes(ByteArray(512))
        openTab("我的")
        waitForText("3.5 KB")
        tapLast("图片缓存")
        waitForText("512 B")
        assertFalse(File(cache, "image_cache").exists() || File(cache, "coil_x").exists())
        assertTrue(File(cache, "other.bin").exists())

        tapLast("隐私政策")
        waitForText("AIS 隐私政策")
        rule.onNodeWithText("登录凭证使用 Android Keystore 加密保存在本机", substring = true).assertExists()
        closeDialog()
        tapLast("用户协议")
        waitForText("AIS 用户协议")
        rule.onNodeWithText("账号仅限本人使用", substring = true).assertExists()
        closeDialog()

        tapLast("帮助与支持")
        // The help row starts an external ACTION_VIEW intent, which Robolectric's shadow records
        // instead of launching.
        val help = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals("https://help.example/contact", help.dataString)
        tapLast("软件版本")
        waitForText("版本更新")
    }

    private fun closeDialog() = rule.onAllNodesWithContentDescription("关闭").onLast().performClick()

    /**
     * Matches the editable node whose text equals the field label and scrolls to it first, so
     * fields lower on a long form take input too.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)

    /** Clicks the last node showing exactly this text (a dialog's button comes after the screen's). */
    private fun tapLast(text: String) {
        // Waiting first keeps the click from running before the node is composed.
        waitForText(text)
        rule.onAllNodesWithText(text).onLast().scrolledTo().performClick()
    }

    /**
     * performScrollTo fails when the node has no scrollable parent; runCatching swallows that so
     * the click still happens.
     */
    private fun SemanticsNodeInteraction.scrolledTo() = apply { runCatching { performScrollTo() } }
}
