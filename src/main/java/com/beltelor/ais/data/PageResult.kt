/*
 * Generic page of items; total is stored apart from items, so it need not equal items.size.
 */
package com.beltelor.ais.data

data class PageResult<T>(
    val items: List<T>,
    val total: Int,
)
