/*
 * Turns a per-item content type function into an index-based lookup over items.
 */
package com.talvanex.familycloud.ui

class ItemContentTypeFunction(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
