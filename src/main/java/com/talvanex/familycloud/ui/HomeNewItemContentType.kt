/*
 * Gives a lazy list the content type for an index by applying the function to that item.
 */
package com.talvanex.familycloud.ui

class HomeNewItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
