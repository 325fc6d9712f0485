/*
 * Shows a full-screen dialog for checking, downloading and installing an app update, driven by the
 * state flow of AISGraph.updates, which is collected with lifecycle awareness. On entry the screen
 * forces a check and acknowledges the resulting state, and it acknowledges again whenever an
 * unseen update appears while it is open. One status line is derived from that state by a fixed
 * order of checks, and the buttons call back into the same updates object. Download and recheck
 * run in a coroutine tied to this composition, while startInstaller is called directly from its
 * click handler.
 */
package com.beltelor.ais.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.ui.components.AISCard
import com.beltelor.ais.ui.components.AISPageBackground
import com.beltelor.ais.ui.theme.AISAccent
import com.beltelor.ais.ui.theme.AISMuted
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.outlined.Close

@Composable
fun AppUpdateScreen(onClose: () -> Unit) {
    val updates = AISGraph.updates
    val state by updates.state.collectAsStateWithLifecycle()
    // The cast assumes the composition is hosted in an Activity context; with any other context,
    // `as` throws here when the screen is composed.
    val activity = LocalContext.current as Activity
    val scope = rememberCoroutineScope()

    // Keyed on Unit, this runs once each time the screen enters composition. Calling acknowledge
    // both before and after the forced check means that whatever the check produces is also
    // acknowledged.
    LaunchedEffect(Unit) {
        updates.acknowledge()
        updates.check(force = true)
        updates.acknowledge()
    }

    // Re-runs whenever hasUnseenUpdate changes, so an update flagged as unseen while the dialog is
    // open, for example by the recheck button, is acknowledged at once.
    LaunchedEffect(state.hasUnseenUpdate) {
        if (state.hasUnseenUpdate) updates.acknowledge()
    }

    // Turning off the platform default width lets the dialog span the screen. Dismissing by back
    // or an outside tap calls the same onClose as the close icon.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        AISPageBackground {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("版本更新", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "关闭") }
                }
                AISCard(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                        // The current version is a fixed literal here and is not read from the
                        // installed package.
                        Text("当前版本  1.2.6 (Build 19)")
                        state.latest?.let { info ->
                            Text("最新版本  ${info.versionName} (Build ${info.buildNumber})")
                        }
                        // The first matching branch wins. For example, a check that is running
                        // while an earlier error is still set shows the checking text. An error
                        // hides an available update, and "already up to date" appears only once
                        // didCheck is true and a latest release is known.
                        Text(
                            text = when {
                                state.isChecking -> "正在检查更新…"
                                state.error != null -> "检查失败：${state.error}"
                                state.available != null -> "发现新版本"
                                state.latest == null -> "暂无发布版本信息"
                                state.didCheck -> "已是最新版本"
                                else -> "尚未检查"
                            },
                            color = if (state.available != null) AISAccent else AISMuted,
                        )
                    }
                }
                // A missing or blank release note hides the whole notes card instead of showing an
                // empty one.
                val notes = state.available?.releaseNotesMarkdown?.takeIf { it.isNotBlank() }
                if (notes != null) {
                    AISCard(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("更新内容", fontWeight = FontWeight.Bold)
                            Text(notes)
                        }
                    }
                }
                if (state.isDownloading) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator()
                        Text("正在下载安装包…")
                    }
                }
                // The download error is shown separately from the check error in the status line,
                // so both can be visible at once.
                state.downloadError?.let { err ->
                    Text(err, color = MaterialTheme.colorScheme.error)
                }
                if (state.needsInstallPermission) {
                    Text(
                        "请允许 AIS 安装应用后返回此页，点击“继续安装”。",
                        color = AISMuted,
                    )
                }
                // installReady takes priority over the download button. When both it and available
                // are set, only "continue install" is offered, and it restarts the installer
                // without downloading again.
                if (state.installReady) {
                    Text("若取消了系统安装，可返回这里继续安装。", color = AISMuted)
                    Button(
                        onClick = { updates.startInstaller(activity) },
                    ) { Text("继续安装") }
                } else if (state.available != null) {
                    // Disabled while a download is in progress, so repeated taps cannot start a
                    // second downloadAndInstall.
                    Button(
                        onClick = { scope.launch { updates.downloadAndInstall(activity) } },
                        enabled = !state.isDownloading,
                    ) { Text("下载并安装") }
                }
                // Blocked during a check or a download. The acknowledge runs after the check
                // finishes in the same coroutine, so the newly fetched state is acknowledged.
                Button(onClick = { scope.launch { updates.check(force = true); updates.acknowledge() } }, enabled = !state.isChecking && !state.isDownloading) {
                    Text("重新检查更新")
                }
                Spacer(Modifier.weight(1f, fill = false))
            }
        }
    }
}

private val closeIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, contentDescription = "关闭") }
private val continueInstallButton: @Composable RowScope.() -> Unit = { Text("继续安装") }
private val downloadInstallButton: @Composable RowScope.() -> Unit = { Text("下载并安装") }
private val checkUpdateButton: @Composable RowScope.() -> Unit = { Text("立即检查更新") }
