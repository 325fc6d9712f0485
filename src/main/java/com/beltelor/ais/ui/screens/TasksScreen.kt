/*
 * Shows the signed-in user's generation tasks as a scrolling list with a summary header, and opens
 * one task in a full-screen detail dialog. TasksScreen keeps the list, the loading flag, the load
 * error, the selected task and a reload counter as remembered state. A LaunchedEffect keyed on the
 * user id and that counter calls load, which fetches from AISGraph.repository, sorts the result
 * and writes it back into those states, then keeps polling while any task is active. Deleting from
 * the detail screen calls the repository, and the parent then drops that task from its list
 * without fetching again. Status and job-type strings are turned into labels, colors and icons by
 * case-insensitive lookups at the end.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.SessionState
import com.beltelor.ais.data.TaskJob
import com.beltelor.ais.ui.components.AISCard
import com.beltelor.ais.ui.components.AISErrorState
import com.beltelor.ais.ui.components.AISLoading
import com.beltelor.ais.ui.components.AISPageBackground
import com.beltelor.ais.ui.components.AISPrimaryButton
import com.beltelor.ais.ui.components.AISRemoteImage
import com.beltelor.ais.ui.theme.AISAccent
import com.beltelor.ais.ui.theme.AISMuted
import com.beltelor.ais.ui.theme.AISSuccess

@Composable
fun TasksScreen(
    isAuthenticated: Boolean,
    onSignIn: () -> Unit,
    onContinueEditing: () -> Unit
) {
    // The session supplies both the effect key (user id) and the access token that load and the
    // delete action read; the visible branch below is chosen by the isAuthenticated parameter
    // instead.
    val session by AISGraph.session.state.collectAsStateWithLifecycle()

    val tasks = remember { mutableStateOf<List<TaskJob>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val selectedTask = remember { mutableStateOf<TaskJob?>(null) }
    // Only ever incremented, by refresh and retry; its value matters just as an effect key, so
    // each bump cancels any running load or poll loop and starts a fresh one.
    val reloadKey = remember { mutableStateOf(0) }

    // Load once, then keep polling every 5 seconds while any task is still active.
    LaunchedEffect(session.user?.id, reloadKey.value) {
        // When signed out, the list is cleared and loading is turned off so the screen does not
        // sit on the spinner, and no request is made.
        if (!session.isAuthenticated) {
            tasks.value = emptyList()
            loading.value = false
            return@LaunchedEffect
        }
        load(session, tasks, loading, loadError)
        // The condition is checked again after every load, so polling stops once the latest list
        // has no active task. A failed load leaves the old list in place, so polling goes on with
        // it. The delay is cancelled when the effect keys change or the screen leaves composition.
        while (tasks.value.any { it.isActive }) {
            delay(5_000)
            load(session, tasks, loading, loadError)
        }
    }

    AISPageBackground {
        // The full-screen spinner appears only while nothing has loaded yet; later polls keep the
        // current list on screen because load sets loading only when the list is empty.
        if (!isAuthenticated) {
            SignedOutTasks(onSignIn = onSignIn)
        } else if (loading.value && tasks.value.isEmpty()) {
            AISLoading("正在加载任务…")
        } else {
            LazyColumn(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    TaskSummary(tasks.value, onRefresh = { reloadKey.value += 1 })
                }
                // The error card replaces the list only when there is nothing to show; if a poll
                // fails while tasks are already listed, the old list stays and the error is not
                // shown.
                if (loadError.value != null && tasks.value.isEmpty()) {
                    item { AISErrorState(loadError.value.orEmpty(), onRetry = { reloadKey.value += 1 }) }
                } else if (tasks.value.isEmpty()) {
                    item { EmptyTasks() }
                } else {
                    // Keying items by id lets Compose keep each card's identity when a poll
                    // re-sorts or changes the list.
                    items(tasks.value, key = { it.id }) { task ->
                        TaskCard(task, onClick = { selectedTask.value = task })
                    }
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }

    // Copied into a local value so the dialog lambdas capture a non-null task, and onDeleted can
    // filter by its id.
    val opened = selectedTask.value
    if (opened != null) {
        // With usePlatformDefaultWidth false, the detail content can span the full screen width
        // instead of the platform's dialog width.
        Dialog(
            onDismissRequest = { selectedTask.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            TaskDetailScreen(
                task = opened,
                onClose = { selectedTask.value = null },
                onContinueEditing = {
                    selectedTask.value = null
                    onContinueEditing()
                },
                onDeleted = {
                    tasks.value = tasks.value.filterNot { it.id == opened.id }
                    selectedTask.value = null
                }
            )
        }
    }
}

/**
 * Fetches tasks for the current token and publishes them, along with loading and error state, into
 * the caller's MutableState holders.
 */
private suspend fun load(
    session: SessionState,
    tasks: MutableState<List<TaskJob>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // With no access token it returns at once and leaves every state, loading included, unchanged.
    val token = session.session?.accessToken ?: return
    // The spinner flag is raised only when no tasks are cached. On the first load the list is
    // empty, so loading becomes true and the screen shows AISLoading; on a later poll with 3
    // cached tasks it stays false.
    loading.value = tasks.value.isEmpty()
    // Any exception from the request is captured, and its message, or a default text, becomes the
    // error state.
    runCatching { AISGraph.repository.tasks(token).items }
        .onSuccess { list ->
            tasks.value = list.sortedWith(
                compareByDescending<TaskJob> { it.createTime }.thenByDescending { it.id }
            )
            // A previous error is cleared only after a successful fetch. Sorting is by createTime
            // compared as strings, newest last-to-first descending, with nulls last and ties
            // broken by higher id first, so ids 9 and 7 with equal times list 9 first.
            error.value = null
        }
        .onFailure { error.value = it.message ?: "任务加载失败" }
    // Runs after either outcome, so a failed request also drops the spinner.
    loading.value = false
}

/**
 * Centered signed-out prompt whose button, at 80% of the width, hands control to the caller's
 * sign-in callback.
 */
@Composable
private fun SignedOutTasks(onSignIn: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Outlined.Schedule, contentDescription = null, tint = AISAccent, modifier = Modifier.size(64.dp))
        Spacer(Modifier.height(18.dp))
        Text("登录后查看任务", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("你的创作进度和生成结果会安全地保存在账号中。", color = AISMuted, modifier = Modifier.padding(vertical = 12.dp))
        AISPrimaryButton("登录", onClick = onSignIn, modifier = Modifier.fillMaxWidth(0.8f))
    }
}

// The empty state card; its body is the shared lambda of ComposableSingletonsTasksScreenKt.
@Composable
private fun EmptyTasks() {
    AISCard(Modifier.fillMaxWidth(), content = ComposableSingletonsTasksScreenKt.emptyTasksContent)
}

/**
 * Header card with a refresh button and three counts computed from the current list on every
 * recomposition.
 */
@Composable
private fun TaskSummary(tasks: List<TaskJob>, onRefresh: () -> Unit) {
    AISCard(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("创作任务", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text("查看每一项生成任务的排队、处理与完成进度。", color = AISMuted)
                }
                IconButton(onClick = onRefresh) { Icon(Icons.Outlined.Refresh, contentDescription = "刷新") }
            }
            // "Active" follows TaskJob.isActive, while "done" matches the same two finished
            // statuses, case-insensitively, that taskStatus labels as complete. For statuses
            // running, Completed and failed, done is 1 and the total is 3; failed and cancelled
            // tasks appear only in the total.
            val active = tasks.count { it.isActive }
            val done = tasks.count { it.status.lowercase() in setOf("succeeded", "completed") }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Metric(active, "进行中", AISAccent, Modifier.weight(1f))
                Metric(done, "已完成", AISSuccess, Modifier.weight(1f))
                Metric(tasks.size, "全部", AISMuted, Modifier.weight(1f))
            }
        }
    }
}

/**
 * One count with its caption, laid out in a padded column whose width comes from the weight
 * modifier passed in.
 */
@Composable
private fun Metric(value: Int, title: String, color: Color, modifier: Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(value.toString(), color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text(title, color = AISMuted, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * A clickable summary card for one task; the click target covers the whole card.
 */
@Composable
internal fun TaskCard(task: TaskJob, onClick: () -> Unit) {
    val status = taskStatus(task.status)
    AISCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shows the remote thumbnail when a media URL exists, otherwise a same-sized box
                // with an icon chosen by job type.
                if (task.mediaUrl != null) {
                    AISRemoteImage(task.mediaUrl, task.title, modifier = Modifier.size(86.dp).clip(RoundedCornerShape(16.dp)))
                } else {
                    Box(Modifier.size(86.dp).clip(RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
                        Icon(jobIcon(task.jobType), contentDescription = null, tint = AISAccent, modifier = Modifier.size(34.dp))
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(jobTitle(task.jobType), color = AISMuted, style = MaterialTheme.typography.labelMedium)
                        Spacer(Modifier.weight(1f))
                        Text(status.first, color = status.second, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                    }
                    // The headline falls back from a non-blank title to a non-blank requirement to
                    // the task id. For example, title "  " with a null requirement gives 任务 #42
                    // for id 42. The text is cut to two lines.
                    Text(
                        task.title?.takeIf { it.isNotBlank() } ?: task.requirement?.takeIf { it.isNotBlank() } ?: "任务 #${task.id}",
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.Bold
                    )
                    if (task.isActive) {
                        // progress is read as a percentage, so 45 fills the bar to 0.45.
                        LinearProgressIndicator(progress = { task.progress / 100f }, modifier = Modifier.fillMaxWidth(), color = AISAccent)
                        Text("${task.progress}% · 任务处理中", color = AISMuted, style = MaterialTheme.typography.labelSmall)
                    } else if (task.errorMessage?.isNotBlank() == true) {
                        Text(task.errorMessage.orEmpty(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            HorizontalDivider()
            Row {
                Text(task.createTime ?: "时间未知", color = AISMuted, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.weight(1f))
                // The point cost is shown only when it is greater than zero.
                if (task.pointCost > 0) {
                    Text("${task.pointCost} 积分", color = AISAccent, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * Full-screen detail for one task, with its own session read for the token, a composition-bound
 * scope for the delete request, a flag that shows the confirm dialog and a holder for the delete
 * error.
 */
@Composable
private fun TaskDetailScreen(
    task: TaskJob,
    onClose: () -> Unit,
    onContinueEditing: () -> Unit,
    onDeleted: () -> Unit
) {
    val session by AISGraph.session.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var confirmDelete by remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    AISPageBackground {
        Column(Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Top) {
            Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回") }
                Text("任务详情", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Outlined.Delete, contentDescription = "删除", tint = MaterialTheme.colorScheme.error) }
            }
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                if (task.mediaUrl != null) {
                    AISRemoteImage(
                        task.mediaUrl,
                        task.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(24.dp)),
                        contentScale = ContentScale.Fit
                    )
                }
                AISCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // taskStatus is a pure lookup, so both calls return the same label and
                        // color.
                        Text(taskStatus(task.status).first, color = taskStatus(task.status).second, fontWeight = FontWeight.Bold)
                        Text(task.title?.takeIf { it.isNotBlank() } ?: "AIS 创作任务", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        if (task.requirement.isNotBlank()) Text(task.requirement, color = AISMuted)
                        if (task.isActive) LinearProgressIndicator(progress = { task.progress / 100f }, modifier = Modifier.fillMaxWidth())
                    }
                }
                AISCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("成果信息", fontWeight = FontWeight.Bold)
                        Text("任务编号：${task.id}", color = AISMuted)
                        Text("任务类型：${jobTitle(task.jobType)}", color = AISMuted)
                        task.aspectRatio?.let { Text("画面比例：$it", color = AISMuted) }
                        task.resolution?.let { Text("清晰度：$it", color = AISMuted) }
                        Text("消耗积分：${task.pointCost}", color = AISMuted)
                    }
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // "Continue editing" is offered only once the task is no longer active; the parent
                // clears the selection before forwarding the callback.
                if (!task.isActive) {
                    AISPrimaryButton("继续修改", onClick = onContinueEditing)
                }
                Spacer(Modifier.height(30.dp))
            }
        }
    }

    // Confirming delete with no access token does nothing and leaves the dialog open. On success,
    // the dialog closes and onDeleted lets the parent remove the task and close the detail. On
    // failure, the message appears in the detail body and the dialog stays open.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    val token = session.session?.accessToken ?: return@TextButton
                    scope.launch {
                        runCatching { AISGraph.repository.deleteTask(task.id, token) }
                            .onSuccess {
                                confirmDelete = false
                                onDeleted()
                            }
                            .onFailure { error.value = it.message ?: "删除失败" }
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
            title = { Text("删除任务") },
            text = { Text("删除后不能恢复，确定要删除这项任务吗？") }
        )
    }
}

/**
 * Matches the lowercased status, so "RUNNING" gives the in-progress label with the accent color.
 * Two backend spellings share each of the running, finished and queued labels, and any unknown
 * status gets a neutral fallback.
 */
private fun taskStatus(status: String): Pair<String, Color> = when (status.lowercase()) {
    "running" -> "生成中" to AISAccent
    "processing" -> "生成中" to AISAccent
    "succeeded" -> "已完成" to AISSuccess
    "completed" -> "已完成" to AISSuccess
    "failed" -> "生成失败" to Color(0xFFB3261E)
    "cancelled" -> "已取消" to AISMuted
    "pending" -> "排队中" to AISAccent
    "queued" -> "排队中" to AISAccent
    else -> "状态更新中" to AISMuted
}

/**
 * Lowercased job type to a display name; unknown types get a generic label.
 */
private fun jobTitle(type: String): String = when (type.lowercase()) {
    "video_generate" -> "视频生成"
    "image_generate" -> "产品图片"
    "image_edit" -> "图片编辑"
    "style_template" -> "模板创作"
    else -> "AI 创作"
}

/**
 * Only the video and edit types have their own icons; image_generate, style_template and any other
 * type share the image icon.
 */
private fun jobIcon(type: String): ImageVector = when (type.lowercase()) {
    "video_generate" -> Icons.Outlined.VideoLibrary
    "image_edit" -> Icons.Outlined.Edit
    else -> Icons.Outlined.Image
}
