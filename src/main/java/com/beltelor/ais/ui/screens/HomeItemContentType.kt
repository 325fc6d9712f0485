/*
 * Turns a per-preset content-type function into one taking an index, by looking up items[index]
 * first.
 */
package com.beltelor.ais.ui.screens

import com.beltelor.ais.data.VisualPreset

private class HomeItemContentType(private val contentType: (VisualPreset) -> Any?, private val items: List<VisualPreset>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
