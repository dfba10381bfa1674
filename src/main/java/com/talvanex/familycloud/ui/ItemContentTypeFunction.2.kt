/*
 * Maps a grid index to the content type of the item at that index.
 */
package com.talvanex.familycloud.ui

class ItemContentTypeFunction(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
