/*
 * Builds a Compose screen where the signed-in user lists, searches, adds, edits, deletes and
 * confirms, enables or disables memory items through AISGraph.repository. All screen state lives in
 * remembered state holders that the helpers beside this file (saveMemory, deleteMemoryItem,
 * changeStatus, MemoryRow) share: the loaded list, the shared text field, the search keyword, the
 * item being edited, the last error ("" for none) and the item awaiting delete confirmation. Each
 * change runs in the composition's coroutine scope and, on success, calls load again so the list
 * shows what the repository now holds. Failures only set the error text. load is the single read
 * path and does nothing without an access token.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
    // Collected with lifecycle awareness; the helpers read whatever session value is current when
    // they run.
    val session = AISGraph.session.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Starts empty, so the placeholder text shows until the first successful load.
    val memories = remember { mutableStateOf<List<MemoryItem>>(emptyList()) }
    val content = remember { mutableStateOf("") }
    val keyword = remember { mutableStateOf("") }
    // A non-null value switches the form to edit mode and supplies the item for the update call.
    // The same text field serves both adding and editing.
    val editing = remember { mutableStateOf<MemoryItem?>(null) }
    // Holds the latest failure message from load, save, status change or delete, shown under the
    // form; "" shows nothing.
    val error = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf<MemoryItem?>(null) }

    // Keyed on the access token, so the list reloads when the token appears or changes. Typing a
    // keyword does not reload; only the search button does.
    LaunchedEffect(session.value.session?.accessToken) {
        memoryScreenLoadEffect(session, keyword, memories, error)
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
                    title = "记忆中心",
                    subtitle = "让 AIS 持续记住你的品牌与创作偏好",
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onClose) { Text("完成") }
            }

            // Editing the keyword only updates state. The trailing button launches load with the
            // keyword's current value.
            OutlinedTextField(
                value = keyword.value,
                onValueChange = { keyword.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("搜索记忆") },
                trailingIcon = {
                    TextButton(onClick = {
                        scope.launch { load(session, keyword, memories, error) }
                    }) { Text("搜索") }
                },
                singleLine = true,
            )

            AISCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        value = content.value,
                        onValueChange = { content.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(if (editing.value == null) "添加一条创作记忆" else "编辑记忆") },
                        minLines = 2,
                    )
                    // Enabled only for non-blank text, so a text of only spaces cannot be saved.
                    AISPrimaryButton(
                        if (editing.value == null) "保存记忆" else "保存修改",
                        enabled = content.value.isNotBlank(),
                        onClick = {
                            scope.launch { saveMemory(session, editing, content, keyword, memories, error) }
                        },
                    )
                    // Cancelling edit only resets local state and makes no repository call.
                    if (editing.value != null) {
                        TextButton(onClick = {
                            editing.value = null
                            content.value = ""
                        }) { Text("取消编辑") }
                    }
                }
            }

            if (error.value.isNotEmpty()) Text(text = error.value, color = MaterialTheme.colorScheme.error)
            // Also shown when there is no session or the first load failed, since both leave the
            // list empty.
            if (memories.value.isEmpty()) {
                Text(
                    text = "暂无记忆。你可以添加品牌偏好、产品事实或常用创作规则。",
                    color = AISMuted,
                )
            }

            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Items are keyed by id so rows keep their identity across reloads. LazyColumn
                // requires these ids to be unique.
                val entry = MemoryItemEntry(memories.value, scope, session, keyword, memories, error, editing, content, deleting)
                items(memories.value.size, key = MemoryItemKey(MemoryItem::id, memories.value)) { entry.Item(this, it) }
            }
        }
    }

    // Shown while an item is pending. Dismissing or cancelling clears it without deleting.
    deleting.value?.let { item ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = {
                Button(onClick = {
                    // On failure the dialog stays open and the message appears under the form.
                    scope.launch { deleteMemoryItem(item, session, deleting, keyword, memories, error) }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("取消") } },
            title = { Text("删除记忆") },
            text = { Text("删除后无法恢复，确定要删除这条记忆吗？") },
        )
    }
}

// Loads memories matching the keyword; without a signed-in session nothing happens.
internal suspend fun load(
    session: State<SessionState>,
    keyword: MutableState<String>,
    memories: MutableState<List<MemoryItem>>,
    error: MutableState<String>,
) {
    // A missing token returns before either state changes, so the existing list and error stay
    // unchanged.
    val token = session.value.session?.accessToken ?: return
    // Only the response's items are kept. A failure sets the error but leaves the previous list in
    // place.
    runCatching { AISGraph.repository.memories(token, keyword.value).items }
        .onSuccess { memories.value = it }
        .onFailure { error.value = it.message ?: "记忆加载失败" }
}
