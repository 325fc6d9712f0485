/*
 * Wraps a per-item key function as an index lookup over a fixed list.
 */
package com.beltelor.ais.ui.screens

import com.beltelor.ais.data.MemoryItem

class MemoryItemKey(
    private val key: (MemoryItem) -> Any,
    private val items: List<MemoryItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
