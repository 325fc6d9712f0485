/*
 * A content-type function returning null for every item it receives.
 */
package com.beltelor.ais.ui.screens

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
