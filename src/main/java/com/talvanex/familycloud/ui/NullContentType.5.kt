/*
 * Content-type function that returns null for every item.
 */
package com.talvanex.familycloud.ui

private object NullContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? {
    return null
  }
}
