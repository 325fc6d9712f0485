/*
 * Turns a per-job content-type function into one taking an index, by looking up items[index]
 * first.
 */
package com.beltelor.ais.ui.screens

import com.beltelor.ais.data.GalleryJob

private class GalleryItemContentType(private val contentType: (GalleryJob) -> Any?, private val items: List<GalleryJob>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
