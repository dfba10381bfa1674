/*
 * A key function that ignores its item and always returns null.
 */
package com.talvanex.familycloud.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
