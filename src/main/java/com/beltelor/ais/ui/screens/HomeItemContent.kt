/*
 * Renders one preset picker cell by index. The cell is marked selected when its id matches
 * selectedPreset. A click first passes the preset to onPresetSelected, then sets the shared
 * showsPresetPicker state to false.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beltelor.ais.data.VisualPreset

internal class HomeItemContent(private val items: List<VisualPreset>, private val selectedPreset: VisualPreset?, private val onPresetSelected: (VisualPreset) -> Unit, private val showsPresetPicker: MutableState<Boolean>) {
  @Composable
  fun LazyGridItemScope.Item(index: Int) {
    val preset = items[index]
    // Matching is by id, not object identity, and a null selectedPreset leaves every cell
    // unselected.
    val isSelected = selectedPreset?.id == preset.id
    HomePickerCard(
        preset = preset,
        isSelected = isSelected,
        onClick = {
          onPresetSelected(preset)
          showsPresetPicker.value = false
        },
    )
  }
}
