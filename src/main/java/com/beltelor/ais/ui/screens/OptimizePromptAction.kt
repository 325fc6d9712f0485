/*
 * Replaces the prompt with the repository's optimized version of it, using the session access
 * token. isOptimizing is raised during the call, and a failure's message goes to message.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.SessionState

/** Suspend action that optimizes the current prompt, keeping at most 1000 characters of the result. */
internal suspend fun optimizePromptAction(
    session: State<SessionState>,
    isOptimizing: MutableState<Boolean>,
    prompt: MutableState<String>,
    message: MutableState<String>,
) {
    // A missing session returns early, leaving isOptimizing untouched.
    val accessToken = session.value.session?.accessToken ?: return
    isOptimizing.value = true
    runCatching {
        AISGraph.repository.optimizePrompt(prompt.value, accessToken)
    }.onSuccess {
        // A longer result is cut to 1000 characters, so 1200 characters in leaves 1000 kept.
        prompt.value = it.take(1000)
    }.onFailure {
        message.value = it.message ?: "提示词优化失败"
    }
    isOptimizing.value = false
}
