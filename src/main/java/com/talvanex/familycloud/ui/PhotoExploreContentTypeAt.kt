/*
 * Turns a per-item content-type function into an index lookup; out-of-range indices throw.
 */
package com.talvanex.familycloud.ui

class PhotoExploreContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
