/*
 * Key function that returns null for every item it receives.
 */
package com.talvanex.familycloud.ui

class FamNullKeyAlt : Function1<Any?, Any?> {
  override fun invoke(item: Any?): Any? = null
}
