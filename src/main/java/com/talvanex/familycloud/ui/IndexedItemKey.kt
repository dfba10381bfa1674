/*
 * Turns a per-item key function into one that looks items up by index.
 */
package com.talvanex.familycloud.ui

private class IndexedItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
