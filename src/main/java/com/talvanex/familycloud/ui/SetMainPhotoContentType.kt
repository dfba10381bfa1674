package com.talvanex.familycloud.ui

/**
 * Maps an index of the person list to the content type of the item at that index.
 */
internal class SetMainPhotoContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(i: Int): Any? {
    // An index outside items throws instead of yielding a type.
    return contentType(items[i])
  }
}
