/*
 * Turns a per-item key function into one that takes a list index and uses the item at that index.
 */
package com.talvanex.familycloud.ui

class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? {
        return key.invoke(items.get(itemIndex))
    }
}
