/*
 * Maps a list index to the key computed for that list's item.
 */
package com.talvanex.familycloud.ui

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
