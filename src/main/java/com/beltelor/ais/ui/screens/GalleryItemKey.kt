/*
 * Turns a per-job key function into an index-based key function over the same items list.
 */
package com.beltelor.ais.ui.screens

import com.beltelor.ais.data.GalleryJob

private class GalleryItemKey(private val key: (GalleryJob) -> Any, private val items: List<GalleryJob>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
