/*
 * Turns a per-item key function into a lookup by index over a fixed list.
 */
package com.talvanex.familycloud.ui

class FamAudioImportItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
