package com.talvanex.familycloud.ui

/**
 * Maps an index of the person list to the key of the item at that index.
 */
internal class SetMainPhotoKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(i: Int): Any? {
    // The key comes from the item, so reordering keeps each key with its item.
    return key(items[i])
  }
}
