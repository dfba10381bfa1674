/*
 * Turns an item content-type function into a lookup by list index over items.
 */
package com.talvanex.familycloud.ui

internal class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
