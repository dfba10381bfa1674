/*
 * Maps a lazy-list index to its item's content type; an out-of-range index throws.
 */
package com.talvanex.familycloud.ui

class ItemContentTypeLambda2(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
