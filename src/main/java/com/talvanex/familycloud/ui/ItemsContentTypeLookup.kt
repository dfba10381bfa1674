/*
 * Maps a list index to the content type computed for that item.
 */
package com.talvanex.familycloud.ui

private class ItemsContentTypeLookup(
  private val contentType: (item: Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
