/*
 * Hands the memory screen's loading to load, passing the session, keyword, list and error holders
 * through without changing them.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.beltelor.ais.data.MemoryItem
import com.beltelor.ais.data.SessionState

internal suspend fun memoryScreenLoadEffect(
    session: State<SessionState>,
    keyword: MutableState<String>,
    memories: MutableState<List<MemoryItem>>,
    error: MutableState<String>
) {
    load(session, keyword, memories, error)
}
