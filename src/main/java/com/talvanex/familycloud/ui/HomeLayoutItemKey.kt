/*
 * Maps a list index to the key of the string at that position in items.
 */
package com.talvanex.familycloud.ui

private class HomeLayoutItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
