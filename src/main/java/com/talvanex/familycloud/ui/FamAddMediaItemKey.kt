/*
 * Turns an item key function into an index-based one through items[index].
 */
package com.talvanex.familycloud.ui

internal class FamAddMediaItemKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    override operator fun invoke(index: Int) = key(items[index])
}
