/*
 * Adapts a per-item key lambda into a lookup by list index.
 */
package com.talvanex.familycloud.ui

internal class HomeRecentItemKey(private val key: Function1<Any?, Any>, private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
