/*
 * Renders one memory as a row showing its content and a muted scope · category · status line,
 * followed by action buttons that write into state owned by the caller. Edit sets editing and
 * preloads content with the memory's text. Delete only sets deleting, so the row itself performs
 * no deletion. The status button runs MemoryStatusLauncher on the given coroutine scope.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.beltelor.ais.data.MemoryItem
import com.beltelor.ais.data.SessionState
import com.beltelor.ais.ui.theme.AISMuted
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MemoryRow(
    memory: MemoryItem,
    scope: CoroutineScope,
    session: State<SessionState>,
    keyword: MutableState<String>,
    memories: MutableState<List<MemoryItem>>,
    error: MutableState<String>,
    editing: MutableState<MemoryItem?>,
    content: MutableState<String>,
    deleting: MutableState<MemoryItem?>,
) {
    Row(
        Modifier.padding(15.dp),
    ) {
        // Weight 1f gives the text column all the width the buttons leave, pushing the buttons to
        // the row's end.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                memory.content,
                fontWeight = FontWeight.Medium,
            )
            Text(
                memory.scope + " · " + memory.category + " · " + memory.status,
                color = AISMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The status action is only offered for these statuses.
        if (memory.status in setOf("confirmed", "disabled", "proposed")) {
            // The launcher is given the keyword, list and error states along with the memory and
            // session.
            TextButton(onClick = MemoryStatusLauncher(scope, memory, session, keyword, memories, error)) {
                // MemoryStatusLabel returns a content lambda, which is invoked with the button's
                // RowScope as its receiver.
                MemoryStatusLabel(memory)(this)
            }
        }
        IconButton(onClick = { editing.value = memory; content.value = memory.content }) { EditIcon() }
        IconButton(onClick = { deleting.value = memory }) { DeleteIcon() }
    }
}
