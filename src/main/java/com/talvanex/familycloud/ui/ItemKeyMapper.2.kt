/*
 * Returns key's result for items[index]; an out-of-range index throws before key runs.
 */
package com.talvanex.familycloud.ui

class ItemKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
