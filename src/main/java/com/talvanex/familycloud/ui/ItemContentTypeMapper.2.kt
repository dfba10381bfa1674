/*
 * Turns an item lambda into one by index: contentType(items[index]); out-of-range indexes throw.
 */
package com.talvanex.familycloud.ui

class ItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
