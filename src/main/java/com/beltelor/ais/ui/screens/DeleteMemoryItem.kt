/*
 * Deletes a memory using the session's access token; success clears the pending deletion and
 * reloads the list via load, and failure stores the exception message.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.MemoryItem
import com.beltelor.ais.data.SessionState

internal suspend fun deleteMemoryItem(memory: MemoryItem, sessionState: State<SessionState>, deleting: MutableState<MemoryItem?>, keyword: MutableState<String>, memories: MutableState<List<MemoryItem>>, error: MutableState<String>) {
    // With no session or token it returns silently, leaving all state unchanged.
    val token = sessionState.value.session?.accessToken ?: return
    val result = runCatching {
        AISGraph.repository.deleteMemory(memory.id, token)
    }
    if (result.isSuccess) {
        deleting.value = null
        load(sessionState, keyword, memories, error)
    } else {
        error.value = result.exceptionOrNull()?.message ?: "删除失败"
    }
}
