/*
 * Turns a span function taking a job into one taking an index, passing the grid span scope through
 * unchanged.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.beltelor.ais.data.GalleryJob

private class GalleryItemSpan(private val span: (LazyGridItemSpanScope, GalleryJob) -> GridItemSpan, private val items: List<GalleryJob>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * The index must lie within items, or List.get throws IndexOutOfBoundsException.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
      span(scope, items[index])
}
