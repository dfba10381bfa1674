/*
 * Maps a list index to the content type of that item. It throws if `contentType` is null.
 */
package com.talvanex.familycloud.ui

private class ItemContentTypeLambda(
  private val contentType: ((Any?) -> Any?)?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType!!(items[index])
  }
}
