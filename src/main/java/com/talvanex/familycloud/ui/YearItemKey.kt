/*
 * Returns key(items[p1]); an index outside items throws before key runs.
 */
package com.talvanex.familycloud.ui

class YearItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
