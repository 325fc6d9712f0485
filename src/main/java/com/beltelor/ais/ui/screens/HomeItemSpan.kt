/*
 * Turns a span function taking a preset into one taking an index, passing the grid span scope
 * through unchanged.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.beltelor.ais.data.VisualPreset

private class HomeItemSpan(private val span: (LazyGridItemSpanScope, VisualPreset) -> GridItemSpan, private val items: List<VisualPreset>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * The index must lie within items, or List.get throws IndexOutOfBoundsException.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
      span(scope, items[index])
}
