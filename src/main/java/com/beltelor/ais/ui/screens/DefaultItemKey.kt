package com.beltelor.ais.ui.screens

// Yields no value for any item.
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Nothing? admits only null, so this fits any nullable key slot.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
