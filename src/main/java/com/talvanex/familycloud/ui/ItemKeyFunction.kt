/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package com.talvanex.familycloud.ui

class ItemKeyFunction(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
