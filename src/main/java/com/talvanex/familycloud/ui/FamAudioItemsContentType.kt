/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.talvanex.familycloud.ui

internal class FamAudioItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
