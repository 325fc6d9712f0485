/*
 * Shows the signed-in user's projects from AISGraph.repository in a Compose screen, lets the user
 * create a project through a dialog, and shows a tapped project's details in an alert.
 * ProjectsScreen keeps all list, loading, error and dialog state in local remembered values.
 * load() fetches the list with the session's access token, and a successful create calls load()
 * again so the new project appears. ProjectItem and ProjectCardContent draw each entry, while
 * CreateProjectDialog only collects text and hands it back through onCreate.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.ProjectSummary
import com.beltelor.ais.ui.components.AISCard
import com.beltelor.ais.ui.components.AISErrorState
import com.beltelor.ais.ui.components.AISLoading
import com.beltelor.ais.ui.components.AISPageBackground
import com.beltelor.ais.ui.components.AISPrimaryButton
import com.beltelor.ais.ui.theme.AISAccent
import com.beltelor.ais.ui.theme.AISMuted

import kotlinx.coroutines.launch

@Composable
fun ProjectsScreen(onClose: () -> Unit) {
    // The user id from this state keys the first load, and isAuthenticated picks which body is
    // drawn.
    val sessionState by AISGraph.session.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var projects by remember { mutableStateOf<List<ProjectSummary>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than an empty list. Nothing sets it
    // back to true, so a retry or a reload after a create keeps the current content on screen
    // instead of the spinner.
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var showCreate by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<ProjectSummary?>(null) }

    // With no token it only ends loading and leaves projects and error as they are. A failure sets
    // error but keeps the previous list, and the error view is chosen only when that list is
    // empty.
    suspend fun load() {
        val token = sessionState.session?.accessToken ?: run {
            isLoading = false
            return
        }
        runCatching { AISGraph.repository.projects(token).items }
            .onSuccess { projects = it; error = null }
            .onFailure { error = it.message }
        isLoading = false
    }

    // Runs on first composition and again whenever the user id changes, such as on sign-in or
    // sign-out.
    LaunchedEffect(sessionState.user?.id) { load() }

    AISPageBackground {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null) }
                Column(Modifier.weight(1f)) {
                    Text("项目创作", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text("让创作助手整理方向、素材与交付", style = MaterialTheme.typography.labelSmall, color = AISMuted)
                }
                // Creating needs a token, so the add button exists only for an authenticated
                // session.
                if (sessionState.isAuthenticated) IconButton(onClick = { showCreate = true }) { Icon(Icons.Outlined.Add, null) }
            }
            when {
                // Authentication is checked before isLoading, so a signed-out user gets this
                // prompt and never the spinner.
                !sessionState.isAuthenticated -> Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Outlined.Psychology, null, tint = AISAccent)
                    Text("登录后使用项目创作助手", Modifier.padding(14.dp), fontWeight = FontWeight.Bold)
                }
                isLoading -> AISLoading()
                // The retry runs in the screen's remembered scope, so it is cancelled if the
                // screen leaves composition.
                error != null && projects.isEmpty() -> AISErrorState(error.orEmpty()) { scope.launch { load() } }
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Keys keep each card's identity across reloads, and LazyColumn requires them
                    // to be unique, so two projects with the same id would fail here.
                    items(projects, key = { it.id }) { ProjectItem(it) { project -> selected = project } }
                    // Added as one more item after the projects, so the assistant card shows even
                    // when the list is empty.
                    item {
                        AISCard(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {
                                Text("创作助手 Agent", fontWeight = FontWeight.Bold)
                                for (row in listOf(
                                    "本地方向初筛：较强场景、私域社群、稳定 SOP；需谨慎出现烧钱、竞价、培训割裂或只有 AI 概念。"
                                )) {
                                    Row { Icon(Icons.Outlined.Psychology, null, tint = AISAccent); Text(row, Modifier.padding(start = 8.dp), color = AISMuted) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Without a token, or while a create is in flight, the tap does nothing and the dialog stays open.
    if (showCreate) CreateProjectDialog(onDismiss = { showCreate = false }, onCreate = { name, description ->
        sessionState.session?.accessToken?.takeIf { !creating }?.let { token ->
            creating = true
            // creating is set before the launch, so a second tap ignores the request until this
            // one ends. On success the dialog closes and load() finishes before creating is
            // cleared. On failure the dialog stays open and error is set.
            scope.launch {
                runCatching { AISGraph.repository.createProject(name, description, token) }
                    .onSuccess { showCreate = false; load() }
                    .onFailure { error = it.message }
                creating = false
            }
        }
    })
    // Both the dismiss request and the close button clear selected, which removes the alert.
    selected?.let { project ->
        AlertDialog(onDismissRequest = { selected = null }, confirmButton = { TextButton(onClick = { selected = null }) { Text("关闭") } }, title = { Text(project.title) }, text = {
            Text(project.description + "\n\n完整的项目 Agent 消息、记忆、素材和 Skill 运行均使用与 iOS 相同的服务端项目数据。")
        })
    }
}

// A project card; a tap hands its project to onClick.
@Composable
private fun ProjectItem(project: ProjectSummary, onClick: (ProjectSummary) -> Unit) {
    // The whole card is the tap target.
    AISCard(Modifier.fillMaxWidth().clickable { onClick(project) }) { ProjectCardContent(project) }
}

// Name, description and the status with the last update, as the server gives them.
@Composable
internal fun ProjectCardContent(project: ProjectSummary) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(project.title, fontWeight = FontWeight.Bold)
        // Blank descriptions get no line, and longer ones are cut to two lines.
        if (project.description.isNotBlank()) Text(project.description, color = AISMuted, maxLines = 2)
        // Null parts are dropped before joining, so a status of "active" with no updatedAt shows
        // just "active", and both null leave an empty line.
        Text(listOfNotNull(project.status, project.updatedAt).joinToString(" · "), color = AISMuted, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The fields are remembered inside the dialog, so they start empty each time showCreate brings it
 * back. The button is enabled only for a non-blank title, and both strings are passed untrimmed.
 * The description may be empty.
 */
@Composable
private fun CreateProjectDialog(onDismiss: () -> Unit, onCreate: (String, String) -> Unit) {
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // A back press or outside tap closes the dialog even while a create is running, and that
    // request still completes.
    Dialog(onDismissRequest = onDismiss) {
        AISCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) {
                Text("新建项目", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                OutlinedTextField(title, { title = it }, label = { Text("项目名称") }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(15.dp))
                OutlinedTextField(description, { description = it }, label = { Text("项目说明") }, modifier = Modifier.fillMaxWidth().height(110.dp), shape = RoundedCornerShape(15.dp))
                AISPrimaryButton("创建项目", { onCreate(title, description) }, enabled = title.isNotBlank())
            }
        }
    }
}
