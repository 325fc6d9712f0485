package com.beltelor.ais.ui.screens

/**
 * Maps a grid index to its item's content type; the result may be null.
 */
class ItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
