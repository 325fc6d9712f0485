/*
 * Switches one memory's status through the repository, then reloads the list on success or shows
 * the failure message.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.MemoryItem
import com.beltelor.ais.data.SessionState
import kotlinx.coroutines.CancellationException

internal suspend fun changeStatus(
    memory: MemoryItem,
    session: State<SessionState>,
    keyword: MutableState<String>,
    memories: MutableState<List<MemoryItem>>,
    error: MutableState<String>
) {
    // The action comes from the current status: disabled gives enable, proposed gives confirm, and
    // any other status, such as confirmed, gives disable.
    val action = if (memory.status == "disabled") "enable" else if (memory.status == "proposed") "confirm" else "disable"
    // Without an access token nothing is sent and no state changes.
    val token = session.value.session?.accessToken ?: return
    val result = runCatching { AISGraph.repository.changeMemoryStatus(memory.id, action, token) }
    // A cancelled request (the screen left) is passed on, not shown as an error.
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    if (result.isSuccess) {
        load(session, keyword, memories, error)
    } else {
        error.value = result.exceptionOrNull()?.message ?: "状态更新失败"
    }
}
