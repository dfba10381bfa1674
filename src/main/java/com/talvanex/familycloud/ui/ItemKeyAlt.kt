/*
 * Adapts a key function over nullable items into a lookup by index.
 */
package com.talvanex.familycloud.ui

class ItemKeyAlt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
