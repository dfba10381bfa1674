/*
 * Adapts a per-item content-type function into a lookup by index over a fixed list.
 */
package com.talvanex.familycloud.ui

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
