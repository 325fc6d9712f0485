package com.beltelor.ais.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.beltelor.ais.data.ProjectSummary
import com.beltelor.ais.ui.components.AISCard

/** Card for one project in the projects list; clicking it marks the project as selected. */
class ProjectItemContent(
    private val items: List<ProjectSummary>,
    private val selected: MutableState<ProjectSummary?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or this throws IndexOutOfBoundsException.
        val project = items[index]
        // Keyed on project so the cached click handler is rebuilt when another project lands at this
        // index; otherwise the slot would keep selecting the old one.
        val onClick = remember(project) { { selected.value = project } }
        AISCard(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            content = { ProjectCardContent(project) },
        )
    }
}
