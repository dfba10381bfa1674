/*
 * Maps an index to the key computed for that list element.
 */
package com.talvanex.familycloud.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
