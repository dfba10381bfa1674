/*
 * Adapts a per-item content-type lambda into a lookup by list index.
 */
package com.talvanex.familycloud.ui

internal class HomeRecentItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
