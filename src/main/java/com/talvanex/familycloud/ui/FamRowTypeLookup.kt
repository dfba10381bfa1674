/*
 * Maps an index to a content type by calling the content-type function on that index's item.
 */
package com.talvanex.familycloud.ui

class FamRowTypeLookup(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? {
    return contentType.invoke(items[index])
  }
}
