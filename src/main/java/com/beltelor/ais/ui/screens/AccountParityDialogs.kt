/*
 * Two Compose alert dialogs show account data for the signed-in session: one shows membership
 * progress and point transactions, the other shows the invite code, referral count and a shareable
 * link. Each reads the session's access token and starts an effect keyed on it. The effect calls
 * the repository in order inside runCatching and stores each result, or the failure message, in
 * remembered state that the dialog body renders. Private composable lambdas at the end hold fixed
 * title and button texts.
 */
package com.beltelor.ais.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.InvitationOverview
import com.beltelor.ais.data.InvitationQRCode
import com.beltelor.ais.data.MembershipProgress
import com.beltelor.ais.data.PointTransaction
import androidx.compose.foundation.layout.RowScope

@Composable
fun BillingDialog(onClose: () -> Unit) {
    // The access token from this snapshot keys the effect below, so a different token restarts the
    // load.
    val sessionState = AISGraph.session.state.value
    val membership = remember { mutableStateOf<MembershipProgress?>(null) }
    val transactions = remember { mutableStateOf<List<PointTransaction>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(sessionState.session?.accessToken) {
        // With no session or token the effect ends at once, so membership and error both stay null
        // and the spinner keeps showing.
        val token = sessionState.session?.accessToken ?: return@LaunchedEffect
        // Both calls share one runCatching. If membershipProgress throws, transactions are never
        // fetched. If transactions throws, the membership already set stays visible beside the
        // error text.
        runCatching {
            membership.value = AISGraph.repository.membershipProgress(token)
            transactions.value = AISGraph.repository.transactions(token).items
        }.onFailure { error.value = it.message ?: "账单加载失败" }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { androidx.compose.material3.TextButton(onClick = onClose) { Text("关闭") } },
        title = { Text("账单") },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Android 测试版暂不支持充值。")
                membership.value?.let { progress ->
                    Text("${progress.currentLevelName ?: "当前会员"} · 折扣 ${progress.currentDiscountPercent ?: "—"}%")
                }
                error.value?.let { Text(it) }
                // The spinner depends only on membership and error, so it disappears once
                // membership arrives, even while transactions are still loading.
                if (membership.value == null && error.value == null) CircularProgressIndicator()
                LazyColumn {
                    items(transactions.value) { transaction ->
                        Text("${transaction.changePoints} 点 · 余额 ${transaction.balance} · ${transaction.remark ?: transaction.status}")
                    }
                }
            }
        },
    )
}

@Composable
fun InvitationDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    val sessionState = AISGraph.session.state.value
    val overview = remember { mutableStateOf<InvitationOverview?>(null) }
    val qrCode = remember { mutableStateOf<InvitationQRCode?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(sessionState.session?.accessToken) {
        val token = sessionState.session?.accessToken ?: return@LaunchedEffect
        // If the overview call fails, the QR code is never requested. A failure in
        // invitationQrCode leaves the overview shown together with the error.
        runCatching {
            overview.value = AISGraph.repository.invitationOverview(token)
            qrCode.value = AISGraph.repository.invitationQrCode(token)
        }.onFailure { error.value = it.message ?: "邀请信息加载失败" }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            androidx.compose.material3.TextButton(
                onClick = {
                    qrCode.value?.content?.takeIf { it.isNotBlank() }?.let { content ->
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, content)
                        }
                        // This runs only when the link content is non-blank; otherwise the button
                        // does nothing. The chooser offers any app that accepts plain text.
                        context.startActivity(Intent.createChooser(intent, "分享 AIS 邀请链接"))
                    }
                },
            ) { Text("复制/分享") }
        },
        dismissButton = { androidx.compose.material3.TextButton(onClick = onClose) { Text("关闭") } },
        title = { Text("我的邀请") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only overview and error control the spinner, so it stops before the QR code has
                // loaded.
                if (overview.value == null && error.value == null) CircularProgressIndicator()
                error.value?.let { Text(it) }
                overview.value?.let {
                    Text("邀请码：${it.inviteCode ?: "—"}\n已邀请 ${it.referralCount} 位用户")
                }
                // A blank or missing link is hidden here, the same check the share button uses.
                qrCode.value?.content?.takeIf { it.isNotBlank() }?.let {
                    Text("邀请链接：$it")
                }
            }
        },
    )
}

private val pointsHistoryTitle: @Composable () -> Unit = { Text("积分流水与会员权益") }
/**
 * The RowScope receiver matches the content lambda type that Material 3 buttons take.
 */
private val doneButtonText: @Composable RowScope.() -> Unit = { Text("完成") }
private val inviteTitle: @Composable () -> Unit = { Text("邀请有礼") }
private val closeButtonText: @Composable RowScope.() -> Unit = { Text("关闭") }
private val shareButtonText: @Composable RowScope.() -> Unit = { Text("分享") }
