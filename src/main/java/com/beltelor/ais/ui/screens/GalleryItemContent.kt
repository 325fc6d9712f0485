/*
 * Renders one gallery grid cell by index: it takes the job at that position in items, shows it as
 * a GalleryCard, and a click stores that job in the shared selected state.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beltelor.ais.data.GalleryJob

private class GalleryItemContent(private val items: List<GalleryJob>, private val selected: MutableState<GalleryJob?>) {
  @Composable
  fun LazyGridItemScope.Item(index: Int) {
    val job = items[index]
    GalleryCard(
        job = job,
        onClick = {
          selected.value = job
        },
    )
  }
}
