/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.talvanex.familycloud.ui

class ItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
