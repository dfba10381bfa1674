/*
 * Turns a lazy-list index into a key by applying key to items[index].
 */
package com.talvanex.familycloud.ui

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
