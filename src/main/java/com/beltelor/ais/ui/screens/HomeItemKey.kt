/*
 * Turns a per-preset key function into an index-based key function over the same items list.
 */
package com.beltelor.ais.ui.screens

import com.beltelor.ais.data.VisualPreset

internal class HomeItemKey(private val key: (VisualPreset) -> Any, private val items: List<VisualPreset>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
