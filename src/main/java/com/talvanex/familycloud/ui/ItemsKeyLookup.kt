/*
 * Maps a list index to the key computed for that item.
 */
package com.talvanex.familycloud.ui

private class ItemsKeyLookup(
  private val key: (item: Any?) -> Any,
  private val items: List<Any?>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
