package com.talvanex.familycloud.ui

// Default content type of a transfer item: none
object FamTransfersItemDefaultKey : Function1<Any?, Any?> {
  /**
   * Every item yields null, so all items share one content type.
   */
  override fun invoke(it: Any?): Any? = null
}
