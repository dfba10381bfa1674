/*
 * A key function that ignores its argument and always returns null.
 */
package com.talvanex.familycloud.ui

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
