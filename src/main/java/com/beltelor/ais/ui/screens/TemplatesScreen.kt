/*
 * Shows a searchable grid of style templates and opens the chosen one in a full-width dialog.
 * Remembered state holds the search text, the loaded list, a loading flag, an error message, a
 * reload counter and the selected template. A LaunchedEffect keyed on the search text and the
 * counter fetches templates from AISGraph.repository and writes the results back into that state.
 * The body then shows a loading, error, empty or grid view. The selection state is handed to each
 * grid item, and while it holds a template a Dialog hosts TemplateApplyScreen until it is
 * dismissed. TemplateCard draws a single template as a clickable card.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.StyleTemplate
import com.beltelor.ais.ui.components.AISCard
import com.beltelor.ais.ui.components.AISErrorState
import com.beltelor.ais.ui.components.AISLoading
import com.beltelor.ais.ui.components.AISPageBackground
import com.beltelor.ais.ui.components.AISRemoteImage
import com.beltelor.ais.ui.components.AISSectionTitle
import com.beltelor.ais.ui.theme.AISAccent
import com.beltelor.ais.ui.theme.AISMuted

@Composable
fun TemplatesScreen() {
    var search by remember { mutableStateOf("") }
    var templates by remember { mutableStateOf<List<StyleTemplate>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only the error view's retry increments this counter, which re-runs the effect even when the
    // search text has not changed.
    var reloadKey by remember { mutableStateOf(0) }
    // The open template; null shows the grid.
    val selected = remember { mutableStateOf<StyleTemplate?>(null) }

    // Each change of the search text restarts the load and cancels the one in flight. A failure
    // keeps the previous list.
    LaunchedEffect(search, reloadKey) {
        // Loading starts without clearing the old list, so a refresh that already has results
        // keeps the grid on screen instead of the spinner.
        isLoading = true
        // The query is trimmed, so "a " and "a" ask for the same list, although editing only
        // whitespace still restarts the effect because its key is the raw text.
        runCatching { AISGraph.repository.templates(search.trim()).items }
            .onSuccess { templates = it; error = null }
            .onFailure { error = it.message ?: "模板加载失败" }
        // This line runs after either outcome, so the flag drops on failure as well as on success.
        isLoading = false
    }

    AISPageBackground {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 18.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AISSectionTitle("风格模板", "选择模板，上传素材即可生成统一风格的视觉")
            OutlinedTextField(
                search,
                { search = it },
                Modifier.fillMaxWidth(),
                singleLine = true,
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                label = { Text("搜索模板") },
            )
            // The branch order is loading, then error, then empty, then grid. Loading and error
            // views appear only while the list is empty: a failed search after a good one keeps
            // the old grid and shows no error.
            if (isLoading && templates.isEmpty()) AISLoading("正在加载模板…")
            else if (error != null && templates.isEmpty()) AISErrorState(error.orEmpty()) { reloadKey += 1 }
            else if (templates.isEmpty()) Text("没有找到模板", color = AISMuted)
            else {
                // Adaptive fits as many columns of at least 160dp as the width allows, counting
                // the 11dp gaps. A 400dp area gives (400 + 11) / (160 + 11) = 2 columns, and the
                // two columns share the full width.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(160.dp),
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(11.dp),
                    horizontalArrangement = Arrangement.spacedBy(11.dp),
                ) {
                    // Keys come from the template, not its index, so item state follows a template
                    // when a reload reorders the list.
                    items(templates.size, key = { templateIdKey(templates[it]) }) { TemplateGridItem(templates, it, selected) }
                }
            }
        }
    }
    // The dialog sits outside the page column, so it overlays the whole screen.
    selected.value?.let { template ->
        Dialog(onDismissRequest = { selected.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            TemplateApplyScreen(template.id) { selected.value = null }
        }
    }
}

// Cover, name, description, points and how often the template was used.
@Composable
internal fun TemplateCard(template: StyleTemplate, onClick: () -> Unit) {
    // The whole card, cover included, is the click target.
    AISCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column {
            // sampleUrl is used only when coverUrl is null.
            AISRemoteImage(
                template.coverUrl ?: template.sampleUrl, template.name,
                Modifier.fillMaxWidth().aspectRatio(0.82f).clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)),
            )
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(template.name, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The description is capped at two lines, but no overflow is set, so it is clipped
                // without an ellipsis.
                Text(template.description, style = MaterialTheme.typography.bodySmall, color = AISMuted, maxLines = 2)
                Row {
                    Text("${template.basePointCost} 点", color = AISAccent, style = MaterialTheme.typography.labelSmall)
                    // The weighted spacer takes the leftover width, pushing the usage count to the
                    // right edge.
                    Spacer(Modifier.weight(1f))
                    Text("${template.usageCount} 次使用", color = AISMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
