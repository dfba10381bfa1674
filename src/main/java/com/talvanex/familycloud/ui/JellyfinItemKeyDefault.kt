/*
 * A key function that ignores its argument and always returns null.
 */
package com.talvanex.familycloud.ui

internal object JellyfinItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
