/*
 * Renders the task at an index as a TaskCard whose click selects that task.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.beltelor.ais.data.TaskJob

private class TaskItemContent(
    private val items: List<TaskJob>,
    private val selected: MutableState<TaskJob?>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val job = items[index]
        // Keyed on job: the callback is rebuilt only when this index's task changes.
        val onSelect = remember(job) { SelectTaskAction(job, selected) }
        TaskCard(job, onSelect)
    }
}
