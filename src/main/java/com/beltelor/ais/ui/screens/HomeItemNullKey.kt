/*
 * A function object that ignores its argument and always returns null.
 */
package com.beltelor.ais.ui.screens

private data object HomeItemNullKey : (Any) -> Nothing? {
  override fun invoke(item: Any): Nothing? = null
}
