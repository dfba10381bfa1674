/*
 * Turns a per-item contentType lambda into a lookup by list index.
 */
package com.talvanex.familycloud.ui

private class FamFixPageItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
