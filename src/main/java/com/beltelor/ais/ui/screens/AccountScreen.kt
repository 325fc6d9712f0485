/*
 * Renders the account tab in Jetpack Compose. It observes the session from AISGraph, loads the
 * point balance and the cache size in an effect keyed on the user id, and lays out a scrolling
 * column of cards whose sections depend on whether the session is authenticated. One nullable
 * dialog selector shows at most one feature dialog at a time, while two boolean flags drive the
 * logout and delete confirmations. Private helpers draw a balance chip and a full-window legal
 * text dialog, walk the app cache directory on the IO dispatcher to total its bytes, and format
 * that total for display.
 */
package com.beltelor.ais.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.GppGood
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.BalanceSummary
import com.beltelor.ais.ui.components.AISCard
import com.beltelor.ais.ui.components.AISInsetDivider
import com.beltelor.ais.ui.components.AISPageBackground
import com.beltelor.ais.ui.components.AISSectionTitle
import com.beltelor.ais.ui.components.AISSettingsRow
import com.beltelor.ais.ui.theme.AISAccent
import com.beltelor.ais.ui.theme.AISMuted
import com.beltelor.ais.ui.theme.AISSlate
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen is built from state remembered across recompositions. onOpenUpdates is called only
 * from the version row, so navigation stays with the caller.
 */
@Composable
fun AccountScreen(onOpenUpdates: () -> Unit) {
    val context = LocalContext.current
    // Collected with lifecycle awareness, so collection pauses while the host lifecycle is below
    // STARTED. Every later branch on isAuthenticated or on user fields recomposes when this value
    // changes.
    val session by AISGraph.session.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Kept as a MutableState holder next to its delegate so the same holder can be handed to
    // deleteAccountAndReset, which runs in a coroutine after this composable call has returned.
    // Null means the balance is not loaded or the user signed out here, and it shows as a dash.
    val balanceState = remember { mutableStateOf<BalanceSummary?>(null) }
    var balance by balanceState
    // A single nullable selector, so opening one feature dialog replaces any other. Every branch
    // below closes by writing null back.
    var dialog by remember { mutableStateOf<AccountDialog?>(null) }
    var showLogoutConfirm by remember { mutableStateOf(false) }
    // Like balanceState, the holder itself is passed to deleteAccountAndReset rather than a
    // snapshot of its value.
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    var showDeleteConfirm by showDeleteConfirmState
    // Starts at 0, so the cache row reads "0 B" until the first measurement finishes.
    val cacheBytesState = remember { mutableStateOf(0L) }
    var cacheBytes by cacheBytesState

    // Keyed on the user id, so the block reruns when someone signs in, signs out or switches
    // account. For example, a sign-in through the login dialog changes the id from null to a value
    // and starts a fresh balance fetch. A key change also cancels a fetch that is still running.
    LaunchedEffect(session.user?.id) {
        // Measured before the token check, so the cache size is shown even for signed-out users.
        cacheBytes = measureCache(context)
        // Without an access token the effect stops here and leaves balance as it was.
        val token = session.session?.accessToken ?: return@LaunchedEffect
        // A failed request is swallowed, so balance keeps its previous value rather than being
        // cleared.
        runCatching { AISGraph.repository.balance(token) }.onSuccess { balance = it }
    }

    // Each branch passes a close callback that resets the selector. For the Dialog-wrapped
    // branches, a back press goes through onDismissRequest and does the same.
    dialog?.let { current ->
        when (current) {
            // onDone only closes the dialog. The signed-in state reaches this screen through the
            // collected session.
            AccountDialog.Login -> Dialog(onDismissRequest = { dialog = null }) {
                LoginScreen(onDone = { dialog = null })
            }

            AccountDialog.Purchase ->
                BillingDialog(onClose = { dialog = null })

            AccountDialog.Invite -> InvitationDialog(onClose = { dialog = null })

            // Platform default width is turned off so the memory and project screens can span the
            // full window instead of the narrow dialog width.
            AccountDialog.Memory -> Dialog(
                onDismissRequest = { dialog = null },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) { MemoryScreen(onClose = { dialog = null }) }

            AccountDialog.Projects -> Dialog(
                onDismissRequest = { dialog = null },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) { ProjectsScreen(onClose = { dialog = null }) }

            // Both legal entries reuse LegalDialog with different fixed text, which is defined at
            // the end of this file.
            AccountDialog.LegalTerms -> LegalDialog(
                title = "AIS 用户协议",
                body = termsText,
                onClose = { dialog = null },
            )

            AccountDialog.LegalPrivacy -> LegalDialog(
                title = "AIS 隐私政策",
                body = privacyText,
                onClose = { dialog = null },
            )
        }
    }

    // The flag is cleared on every exit path (confirm, cancel or dismissal), so the dialog does
    // not reappear on the next recomposition.
    if (showLogoutConfirm) {
        // Confirm signs out and nulls balance so the previous account's points do not stay on
        // screen. With no token afterwards, the keyed effect does not refetch.
        AlertDialog(
            onDismissRequest = { showLogoutConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    AISGraph.session.signOut()
                    balance = null
                    showLogoutConfirm = false
                }) { Text("退出") }
            },
            dismissButton = { TextButton(
                onClick = { showLogoutConfirm = false },
            ) { Text("取消") } },
            title = { Text("退出登录？") },
            text = { Text("本地保存的登录状态会被清除。") },
        )
    }
    // Unlike logout, confirm does not clear the flag here. The button only launches the coroutine
    // with the two state holders, while dismissal and cancel clear the flag directly.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    // SessionStore.deleteAccount signs out only after the server accepts the
                    // deletion. If it fails, the confirm dialog stays open, so the user can retry
                    // or cancel.
                    scope.launch { deleteAccountAndReset(balanceState, showDeleteConfirmState) }
                }) { Text("永久删除") }
            },
            dismissButton = { TextButton(
                onClick = { showDeleteConfirm = false },
            ) { Text("取消") } },
            title = { Text("永久删除 AIS 账号？") },
            text = {
                Text(
                    "这会请求删除 " +
                        "AIS 主站账号以及私有任务、素材和生成记录。" +
                        "Android 第三方渠道余额是否及如何退款由运营方审核处理。",
                )
            },
        )
    }

    // The content column scrolls as a whole with 15 dp between cards. Status bar padding keeps the
    // title clear of the system bar.
    AISPageBackground {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding()
                .verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            // The subtitle switches on authentication alone, whether or not the user object is
            // present.
            AISSectionTitle(
                "我的",
                if (session.isAuthenticated) {
                    "管理账号、积分与应用设置"
                } else {
                    "欢迎来到 AIS"
                },
            )
            AISCard(Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.padding(18.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Surface(
                        Modifier.size(62.dp),
                        shape = CircleShape,
                        color = AISAccent.copy(alpha = 0.12f),
                    ) {
                        Box(
                            contentAlignment = Alignment.Center,
                        ) { Icon(Icons.Outlined.Person, "账户", tint = AISAccent) }
                    }
                    Column(Modifier.weight(1f)) {
                        // The name falls back in order: display name, then a generic user label
                        // when authenticated, then the welcome text. An authenticated session
                        // without a display name therefore reads as the generic label.
                        Text(
                            session.user?.displayName
                                ?: if (session.isAuthenticated) {
                                    "AIS 用户"
                                } else {
                                    "欢迎来到 AIS"
                                },
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        // The email line falls back to a sign-in prompt whenever the user or its
                        // email is null.
                        Text(
                            session.user?.email ?: "登录后同步创作记录与积分",
                            color = AISMuted,
                        )
                    }
                    // The login button appears only for signed-out sessions, and it opens the
                    // login dialog through the selector.
                    if (!session.isAuthenticated) {
                        Button(onClick = { dialog = AccountDialog.Login }) {
                            Text("登录")
                        }
                    }
                }
            }

            // The balance and feature cards are left out entirely when the session is not
            // authenticated.
            if (session.isAuthenticated) {
                AISCard(Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(17.dp),
                        verticalArrangement = Arrangement.spacedBy(13.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Outlined.AccountBalanceWallet,
                                null,
                                tint = AISAccent,
                            )
                            Text(
                                "  可用积分",
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(Modifier.weight(1f))
                            // Shows availablePoints as a number, or a dash while balance is null.
                            Text(
                                balance?.availablePoints?.toString() ?: "—",
                                color = AISAccent,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.headlineSmall,
                            )
                        }
                        // The three chips are each weighted 1f, so they split the row width
                        // equally regardless of label length.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            BalanceMetric("余额", balance?.balancePoints, Modifier.weight(1f))
                            BalanceMetric("订阅积分", balance?.subscriptionPoints, Modifier.weight(1f))
                            BalanceMetric("冻结", balance?.frozenPoints, Modifier.weight(1f))
                        }
                        // When membershipName is null, a note that the server decides membership
                        // benefits is shown instead.
                        Text(
                            balance?.membershipName ?: "当前会员权益以服务端为准",
                            color = AISMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text("Android 测试版暂不支持充值。", color = AISMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Each row here only sets the dialog selector. The dialogs themselves are composed
                // at the top of this function, outside the page content.
                AISCard(Modifier.fillMaxWidth()) {
                    Column {
                        AISSettingsRow(
                            { Icon(Icons.Outlined.People, null) },
                            "邀请有礼",
                            "邀请好友体验 AIS",
                        ) {
                            dialog = AccountDialog.Invite
                        }
                        AISInsetDivider()
                        AISSettingsRow(
                            { Icon(Icons.Outlined.Receipt, null) },
                            "积分流水",
                            "查看积分变动与余额",
                        ) {
                            // This row opens the Purchase entry, which composes BillingDialog.
                            dialog = AccountDialog.Purchase
                        }
                        AISInsetDivider()
                        AISSettingsRow(
                            { Icon(Icons.Outlined.AutoStories, null) },
                            "记忆中心",
                            "管理品牌、产品与创作偏好",
                        ) {
                            dialog = AccountDialog.Memory
                        }
                        AISInsetDivider()
                        AISSettingsRow(
                            { Icon(Icons.Outlined.FolderOpen, null) },
                            "项目创作",
                            "整理需求、素材与交付",
                        ) {
                            dialog = AccountDialog.Projects
                        }
                    }
                }
            }

            // Fixed text shown by the version row. It is not read from the installed package at
            // runtime.
            val appVersion = "1.2.6 (19)"
            AISCard(Modifier.fillMaxWidth()) {
                Column {
                    // The subtitle is the formatted cacheBytes, so it updates whenever a measured
                    // or cleared size is written back to that state.
                    AISSettingsRow(
                        { Icon(Icons.Outlined.DeleteSweep, null) },
                        "图片缓存",
                        formatBytes(cacheBytes),
                    ) {
                        // The work runs in the composition's scope, so it is cancelled if this
                        // screen leaves composition. The new size is written to the state shown here.
                        scope.launch { clearCacheAndMeasure(context, cacheBytesState) }
                    }
                    AISInsetDivider()
                    AISSettingsRow({ Icon(Icons.Outlined.GppGood, null) }, "隐私政策") {
                        dialog = AccountDialog.LegalPrivacy
                    }
                    AISInsetDivider()
                    AISSettingsRow({ Icon(Icons.Outlined.Description, null) }, "用户协议") {
                        dialog = AccountDialog.LegalTerms
                    }
                    AISInsetDivider()
                    // Opens the help page with an ACTION_VIEW intent, so the system picks an app
                    // that handles the https URI.
                    AISSettingsRow({ Icon(Icons.Outlined.HelpOutline, null) }, "帮助与支持", "help.example/contact") {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/contact")))
                    }
                }
            }
            AISCard(Modifier.fillMaxWidth()) {
                Column {
                    // These two rows pass no click handler and only display operator details.
                    AISSettingsRow({ Icon(Icons.Outlined.Business, null) }, "全球运营方（美国发行）", "Acme Global Inc.")
                    AISInsetDivider()
                    AISSettingsRow({ Icon(Icons.Outlined.Apartment, null) }, "中国区运营与技术支持", "示例数码工作室")
                    AISInsetDivider()
                    // The version row hands navigation to the caller through onOpenUpdates.
                    AISSettingsRow({ Icon(Icons.Outlined.SystemUpdate, null) }, "软件版本", appVersion) {
                        onOpenUpdates()
                    }
                }
            }

            // The logout and delete rows only raise their confirmation flags. Nothing changes
            // until the user confirms in the matching dialog.
            if (session.isAuthenticated) {
                AISCard(Modifier.fillMaxWidth()) {
                    Column {
                        AISSettingsRow(
                            { Icon(Icons.AutoMirrored.Outlined.Logout, null) },
                            "退出登录",
                        ) { showLogoutConfirm = true }
                        AISInsetDivider()
                        AISSettingsRow(
                            { Icon(Icons.Outlined.DeleteForever, null) },
                            "删除账号",
                            "永久删除主要 AIS 私有内容",
                        ) { showDeleteConfirm = true }
                    }
                }
            }
            // Adds trailing space after the last card so it does not sit flush with the bottom
            // edge when scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * A pill-shaped chip with the value above the label. A null value, as before the balance loads,
 * shows a dash.
 */
@Composable
private fun BalanceMetric(label: String, value: Int?, modifier: Modifier) {
    Surface(modifier, shape = CircleShape, color = Color(0xFFE8EEED)) {
        Column(
            Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            Text(value?.toString() ?: "—", fontWeight = FontWeight.Bold)
            Text(label, color = AISMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * A full-window dialog for long legal text. The body gets weight 1f and its own vertical scroll,
 * so the title row and close button stay fixed while the text scrolls. Both a back press and the
 * close button call onClose.
 */
@Composable
private fun LegalDialog(title: String, body: String, onClose: () -> Unit) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        AISPageBackground {
            Column(
                modifier = Modifier.fillMaxSize().statusBarsPadding().padding(18.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title,
                        Modifier.weight(1f),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    IconButton(onClose) { Icon(Icons.Outlined.Close, "关闭") }
                }
                Text(
                    body,
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    color = AISSlate,
                )
            }
        }
    }
}

/**
 * A single-button alert in which confirming and dismissing both call onClose.
 */
@Composable
private fun InfoDialog(title: String, body: String, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text("好") } },
        title = { Text(title) },
        text = { Text(body) },
    )
}

/**
 * Totals the bytes under the app cache directory on the IO dispatcher. The nested size function
 * returns a file's length, or recurses into a directory's children, and a null listFiles result
 * counts as 0. Directories add nothing themselves. For example, files of 1000 and 2048 bytes, one
 * of them in a subfolder, give 3048.
 */
private suspend fun measureCache(context: Context): Long = withContext(Dispatchers.IO) {
    fun size(file: File): Long = if (file.isFile) file.length() else file.listFiles()?.sumOf(::size) ?: 0
    size(context.cacheDir)
}

/**
 * An overload that measures and writes the result into the given state holder, so a coroutine
 * holding that holder can refresh the displayed size.
 */
internal suspend fun measureCache(context: Context, cacheBytes: MutableState<Long>) {
    cacheBytes.value = measureCache(context)
}

/**
 * Picks the largest unit the value reaches and shows one decimal place. For example, 1536 gives
 * "1.5 KB", 1048576 gives "1.0 MB" and 999 gives "999 B". String.format uses the default locale,
 * so the decimal separator follows the device settings.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
    bytes >= 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}

/**
 * trimIndent drops the blank first and last lines of the raw string. The paragraphs keep their
 * blank-line separators and are shown as one Text body in the terms dialog.
 */
private val termsText = """
生效日期：2026 年 7 月

AIS 是面向产品视觉创作的生成式 AI 服务。你应当只上传有权使用的素材，不得使用服务制作违法、侵权、欺诈或危害他人的内容。

生成结果可能存在不准确或不符合预期的情况，重要商业用途应由你自行检查。任务消耗、积分与退款以服务端确认的账务记录为准。

账号仅限本人使用。你可以在“我的”中申请删除账号。适用法律要求保留的支付、风控和审计记录会进行最小化处理。
""".trimIndent()

/**
 * Handled the same way as the terms text, and shown through the privacy dialog entry.
 */
private val privacyText = """
生效日期：2026 年 7 月

AIS 为提供登录、创作、任务恢复、积分和客户支持，会处理账号信息、你主动上传的素材、创作描述、生成结果及必要的设备与网络信息。

登录凭证使用 Android Keystore 加密保存在本机。我们不会在诊断日志中记录完整令牌、密码、验证码、提示词或用户图片内容。

你的素材和生成内容默认不公开。只有你明确允许推荐且内容通过审核后，作品才可能显示在公开案例中。

不同运营区域的数据存储与可用能力由服务端区域配置决定。你可以通过账号删除入口或客服联系行使相关数据权利。
""".trimIndent()
