/*
 * Turns an index into a content type by passing the item at that index to the content-type
 * function.
 */
package com.talvanex.familycloud.ui

class FamDownloadTypeLookup(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? {
    return contentType.invoke(items[index])
  }
}
