/*
 * Maps an index to its item's key; bad indices throw.
 */
package com.talvanex.familycloud.ui

class PhotoExploreKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
