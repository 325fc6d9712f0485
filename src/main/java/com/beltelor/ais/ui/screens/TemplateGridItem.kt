/*
 * Draws one lazy-grid cell by taking the template at index and passing it to TemplateCard with a
 * click callback that stores that template in the shared selected state.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.beltelor.ais.data.StyleTemplate

@Composable
fun LazyGridItemScope.TemplateGridItem(
    items: List<StyleTemplate>,
    index: Int,
    selected: MutableState<StyleTemplate?>,
) {
    // An index outside items throws here.
    val template = items[index]
    // Clicking a card makes its template the selected one.
    TemplateCard(template, remember(template) { { selected.value = template } })
}
