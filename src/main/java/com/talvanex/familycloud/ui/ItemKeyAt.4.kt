/*
 * Turns a per-item key function into a key lookup by index over a list.
 */
package com.talvanex.familycloud.ui

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {

    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
