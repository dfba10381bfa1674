/*
 * Maps a list index to that item's non-null key through the given function.
 */
package com.talvanex.familycloud.ui

class ItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
