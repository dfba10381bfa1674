/*
 * Turns an index into a key by passing the item at that index to the key function.
 */
package com.talvanex.familycloud.ui

class FamDownloadKeyLookup(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? {
    return key.invoke(items[index])
  }
}
