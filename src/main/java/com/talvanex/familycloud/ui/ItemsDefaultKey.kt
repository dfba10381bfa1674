/*
 * A key function that ignores its item and always returns null.
 */
package com.talvanex.familycloud.ui

private object ItemsDefaultKey : (Any?) -> Any? {
  override fun invoke(it: Any?): Any? = null
}
