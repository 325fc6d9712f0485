/*
 * Click callback that, when invoked, writes its task into the shared selection state.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.runtime.MutableState
import com.beltelor.ais.data.TaskJob

internal class SelectTaskAction(
    private val task: TaskJob,
    private val selected: MutableState<TaskJob?>
) : () -> Unit {
    override fun invoke() {
        selected.value = task
    }
}
