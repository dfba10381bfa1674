/*
 * Default key function that returns null for every item.
 */
package com.talvanex.familycloud.ui

object ItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
