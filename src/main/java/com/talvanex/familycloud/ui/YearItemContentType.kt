/*
 * Passes items[p1] to contentType and returns its result unchanged; bad indexes throw.
 */
package com.talvanex.familycloud.ui

class YearItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
