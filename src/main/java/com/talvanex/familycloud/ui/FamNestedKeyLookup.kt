/*
 * Gives the key for an index by applying the key function to the item stored there.
 */
package com.talvanex.familycloud.ui

class FamNestedKeyLookup(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? {
    return key.invoke(items[index])
  }
}
