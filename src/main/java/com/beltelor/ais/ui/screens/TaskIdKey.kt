/*
 * Extracts a task's id as its String key via a function reference.
 */
package com.beltelor.ais.ui.screens

import com.beltelor.ais.data.TaskJob

private val taskIdKey: (TaskJob) -> String = TaskJob::id
