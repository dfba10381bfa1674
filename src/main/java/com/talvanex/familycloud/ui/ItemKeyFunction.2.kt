/*
 * Maps a grid index to the key the lambda gives that item.
 */
package com.talvanex.familycloud.ui

class ItemKeyFunction(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
