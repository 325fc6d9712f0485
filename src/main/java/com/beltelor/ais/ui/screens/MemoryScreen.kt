/*
 * Builds a Compose screen where the signed-in user lists, searches, adds, edits and deletes memory
 * items through AISGraph.repository. All screen state lives in remembered locals: the loaded list,
 * the shared text field, the search keyword, the item being edited, the last error and the item
 * awaiting delete confirmation. Each create, update or delete runs in the composition's coroutine
 * scope and, on success, calls load again so the list shows what the repository now holds.
 * Failures only set the error text. load is the single read path and does nothing without an
 * access token.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.MemoryItem
import com.beltelor.ais.data.SessionState
import com.beltelor.ais.ui.components.AISCard
import com.beltelor.ais.ui.components.AISPageBackground
import com.beltelor.ais.ui.components.AISPrimaryButton
import com.beltelor.ais.ui.components.AISSectionTitle
import com.beltelor.ais.ui.theme.AISMuted
import kotlinx.coroutines.launch

@Composable
fun MemoryScreen(
    onClose: () -> Unit,
) {
    // Collected with lifecycle awareness; the click handlers below read whatever session value the
    // latest recomposition captured.
    val session by AISGraph.session.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Starts empty, so the placeholder text shows until the first successful load.
    var memories by remember { mutableStateOf<List<MemoryItem>>(emptyList()) }
    var title by remember { mutableStateOf("") }
    var keyword by remember { mutableStateOf("") }
    // A non-null value switches the form to edit mode and supplies the id for the update call. The
    // same title field serves both adding and editing.
    var editing by remember { mutableStateOf<MemoryItem?>(null) }
    // Holds the latest failure message from load, save or delete, shown under the form.
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf<MemoryItem?>(null) }

    // Keyed on the access token, so the list reloads when the token appears or changes. Typing a
    // keyword does not reload; only the search button does.
    LaunchedEffect(session.session?.accessToken) {
        load(session, keyword, { memories = it }, { error = it })
    }

    AISPageBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                AISSectionTitle(
                    eyebrow = "记忆中心",
                    title = "让 AIS 持续记住你的品牌与创作偏好",
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onClose) { Text("完成") }
            }

            // Editing the keyword only updates state. The trailing button launches load with the
            // keyword's current value.
            OutlinedTextField(
                value = keyword,
                onValueChange = { keyword = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("搜索记忆") },
                trailingIcon = {
                    TextButton(onClick = {
                        scope.launch { load(session, keyword, { memories = it }, { error = it }) }
                    }) { Text("搜索") }
                },
                singleLine = true,
            )

            AISCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        value = title,
                        onValueChange = { title = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(if (editing == null) "添加一条创作记忆" else "编辑记忆") },
                        minLines = 2,
                    )
                    // Enabled only for non-blank text, so a title of only spaces cannot be saved.
                    AISPrimaryButton(
                        if (editing == null) "保存记忆" else "保存修改",
                        enabled = title.isNotBlank(),
                        onClick = {
                            scope.launch {
                                // Without a token the click ends quietly and no error is shown.
                                val token = session.session?.accessToken ?: return@launch
                                runCatching {
                                    // If an item is being edited, it is updated by its id;
                                    // otherwise a new memory is created. Both calls pass an empty
                                    // string as the last argument.
                                    editing?.let { AISGraph.repository.updateMemory(token, it.id, title, "") }
                                        ?: AISGraph.repository.createMemory(token, title, "")
                                }.onSuccess {
                                    // Edit mode is cleared and the field emptied before the
                                    // reload, so the form returns to add mode.
                                    editing = null
                                    title = ""
                                    load(session, keyword, { memories = it }, { error = it })
                                }.onFailure { error = it.message ?: "记忆保存失败" }
                            }
                        },
                    )
                    // Cancelling edit only resets local state and makes no repository call.
                    if (editing != null) {
                        TextButton(onClick = {
                            editing = null
                            title = ""
                        }) { Text("取消编辑") }
                    }
                }
            }

            error?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
            // Also shown when there is no session or the first load failed, since both leave the
            // list empty.
            if (memories.isEmpty()) {
                Text(
                    text = "暂无记忆。你可以添加品牌偏好、产品事实或常用创作规则。",
                    color = AISMuted,
                )
            }

            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Items are keyed by id so rows keep their identity across reloads. LazyColumn
                // requires these ids to be unique.
                items(memories, key = { it.id }) { item ->
                    AISCard(
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(item.title, fontWeight = FontWeight.Bold)
                            // The creation time is shown as given, and only when it is present.
                            item.createdAt?.let { Text(it, color = AISMuted) }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Copies the item's title into the shared field, replacing any
                                // unsaved text there.
                                TextButton(onClick = {
                                    editing = item
                                    title = item.title
                                }) { Text("编辑") }
                                // Only marks the item; the dialog below performs the actual
                                // delete.
                                TextButton(onClick = { confirmDelete = item }) { Text("删除", color = MaterialTheme.colorScheme.error) }
                            }
                        }
                    }
                }
            }
        }
    }

    // Shown while an item is pending. Dismissing or cancelling clears it without deleting.
    confirmDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        val token = session.session?.accessToken ?: return@launch
                        // On failure the dialog stays open and the message appears under the form.
                        runCatching { AISGraph.repository.deleteMemory(token, item.id) }
                            .onSuccess {
                                confirmDelete = null
                                load(session, keyword, { memories = it }, { error = it })
                            }
                            .onFailure { error = it.message ?: "记忆删除失败" }
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("取消") } },
            title = { Text("删除记忆") },
            text = { Text("删除后无法恢复，确定要删除这条记忆吗？") },
        )
    }
}

// Loads memories matching the keyword; without a signed-in session nothing happens.
private suspend fun load(
    session: SessionState,
    keyword: String,
    setMemories: (List<MemoryItem>) -> Unit,
    setError: (String?) -> Unit,
) {
    // A missing token returns before either setter runs, so the existing list and error stay
    // unchanged.
    val token = session.session?.accessToken ?: return
    // Only the response's items are kept. A failure sets the error but leaves the previous list in
    // place.
    runCatching { AISGraph.repository.memories(token, keyword).items }
        .onSuccess { setMemories(it) }
        .onFailure { setError(it.message ?: "记忆加载失败") }
}
