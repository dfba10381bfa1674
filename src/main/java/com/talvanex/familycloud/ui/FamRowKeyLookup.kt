/*
 * Maps an index to a key by calling the key function on that index's item.
 */
package com.talvanex.familycloud.ui

class FamRowKeyLookup(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? {
    return key.invoke(items[index])
  }
}
