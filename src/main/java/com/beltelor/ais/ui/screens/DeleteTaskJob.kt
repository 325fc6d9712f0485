package com.beltelor.ais.ui.screens

import androidx.compose.runtime.MutableState
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.TaskJob

// Deletes the task, reports a failure message, and always closes the delete confirmation.
private suspend fun deleteTaskJob(
    job: TaskJob,
    token: String,
    onDeleted: () -> Unit,
    deleteError: MutableState<String?>,
    confirmsDelete: MutableState<Boolean>
) = runCatching { AISGraph.repository.deleteTask(job.id, token) }
    .fold({ onDeleted() }, { deleteError.value = it.message })
    .also { confirmsDelete.value = false }
