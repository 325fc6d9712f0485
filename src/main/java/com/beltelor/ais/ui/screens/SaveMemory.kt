/*
 * Saves the editor's text as a new memory or as an update to the one being edited, then clears the
 * editor and reloads the list, or shows the failure message.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.MemoryItem
import com.beltelor.ais.data.SessionState

internal suspend fun saveMemory(
    session: State<SessionState>,
    editing: MutableState<MemoryItem?>,
    content: MutableState<String>,
    keyword: MutableState<String>,
    memories: MutableState<List<MemoryItem>>,
    error: MutableState<String>
) {
    val token = session.value.session?.accessToken ?: return
    val result = runCatching {
        val item = editing.value
        // A null editing value means create mode, with fixed personal and preference arguments,
        // and the text is trimmed in both paths.
        if (item == null) AISGraph.repository.createMemory(content.value.trim(), "personal", "preference", token)
        else AISGraph.repository.updateMemory(item, content.value.trim(), token)
    }
    if (result.isSuccess) {
        content.value = ""
        editing.value = null
        load(session, keyword, memories, error)
    } else {
        error.value = result.exceptionOrNull()?.message ?: "保存失败"
    }
}
