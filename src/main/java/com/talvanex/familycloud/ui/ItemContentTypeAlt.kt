/*
 * Adapts a content-type function over nullable items into a lookup by index.
 */
package com.talvanex.familycloud.ui

class ItemContentTypeAlt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
