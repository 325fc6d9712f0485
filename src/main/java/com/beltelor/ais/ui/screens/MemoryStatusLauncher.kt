/*
 * Wraps a status change as a no-argument callback, such as a click handler, so each call starts
 * changeStatus for the captured memory in the given coroutine scope.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.beltelor.ais.data.MemoryItem
import com.beltelor.ais.data.SessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MemoryStatusLauncher(
    private val scope: CoroutineScope,
    private val memory: MemoryItem,
    private val session: State<SessionState>,
    private val keyword: MutableState<String>,
    private val memories: MutableState<List<MemoryItem>>,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Returns at once, and the coroutine's lifetime follows the scope.
        scope.launch { changeStatus(memory, session, keyword, memories, error) }
    }
}
