/*
 * An item function that ignores its argument and always returns null.
 */
package com.talvanex.familycloud.ui

object NullItemFunction : (Any?) -> Void? {

    override operator fun invoke(item: Any?): Void? {
        return null
    }
}
