/*
 * Turns a per-item content-type function into an index lookup over a fixed item list.
 */
package com.beltelor.ais.ui.screens

import com.beltelor.ais.data.MemoryItem

class MemoryItemContentType(
    private val contentType: (MemoryItem) -> Any?,
    private val items: List<MemoryItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
