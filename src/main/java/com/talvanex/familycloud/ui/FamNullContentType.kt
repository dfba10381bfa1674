/*
 * Content-type function that returns null whatever item it is given.
 */
package com.talvanex.familycloud.ui

class FamNullContentType : Function1<Any?, Any?> {
  override fun invoke(item: Any?): Any? = null
}
