/*
 * A key function that ignores its argument and always returns null.
 */
package com.talvanex.familycloud.ui

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(obj: Any?): Nothing? = null
}
