/*
 * Turns an item-based content-type function into an index-based one by reading items[index].
 */
package com.talvanex.familycloud.ui

internal class FamAddMediaItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int) = contentType(items[index])
}
