/*
 * Returns contentType of the element at index i; out-of-range indexes throw.
 */
package com.talvanex.familycloud.ui

private class ContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
