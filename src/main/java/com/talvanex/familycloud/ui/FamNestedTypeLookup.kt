/*
 * Gives the content type for an index by applying the content-type function to the item stored
 * there.
 */
package com.talvanex.familycloud.ui

class FamNestedTypeLookup(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? {
    return contentType.invoke(items[index])
  }
}
