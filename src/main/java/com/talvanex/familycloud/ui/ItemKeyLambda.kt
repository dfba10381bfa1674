/*
 * Maps a list index to the key of that item. It throws if `key` is null.
 */
package com.talvanex.familycloud.ui

private class ItemKeyLambda(
  private val key: ((Any?) -> Any)?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any {
    return key!!(items[index])
  }
}
