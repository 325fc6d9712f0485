package com.beltelor.ais.ui.screens

/**
 * Maps a grid index to its item's key; an out-of-range index throws.
 */
private class ItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Looks up the item's key by position; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
