/*
 * Turns a content type lambda over strings into one over list indexes.
 */
package com.talvanex.familycloud.ui

private class HomeLayoutItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
