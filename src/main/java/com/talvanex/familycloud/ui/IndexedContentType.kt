/*
 * Turns a per-item content-type function into one that takes an index into items.
 */
package com.talvanex.familycloud.ui

private class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
