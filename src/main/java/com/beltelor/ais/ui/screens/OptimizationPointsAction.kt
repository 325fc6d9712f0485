/*
 * Fetches the point cost of optimizing a prompt and stores it in pendingOptimizationPoints.
 * isOptimizing is raised while the request runs, and a failure's message is written to message.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.SessionState

/** Suspend action that fetches the point cost of a prompt optimization. */
internal suspend fun optimizationPointsAction(
    session: State<SessionState>,
    isOptimizing: MutableState<Boolean>,
    pendingOptimizationPoints: MutableState<Int?>,
    message: MutableState<String>,
) {
    // With no session or access token, the action returns before changing any state.
    val accessToken = session.value.session?.accessToken ?: return
    isOptimizing.value = true
    runCatching {
        AISGraph.repository.promptOptimizationQuote(accessToken)
    }.onSuccess {
        pendingOptimizationPoints.value = it
    }.onFailure {
        message.value = it.message ?: "提示词优化失败"
    }
    // Cleared after either outcome.
    isOptimizing.value = false
}
