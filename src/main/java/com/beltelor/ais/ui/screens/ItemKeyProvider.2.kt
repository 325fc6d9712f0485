package com.beltelor.ais.ui.screens

/**
 * Maps a grid index to its item's key; an out-of-range i throws.
 */
class ItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
