/*
 * Turns a per-item content type function into one that takes a list index, by looking up the item
 * at that index.
 */
package com.talvanex.familycloud.ui

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? {
        return contentType.invoke(items.get(itemIndex))
    }
}
