package com.talvanex.familycloud.ui

// Default content type: null for every item
class FamNullKey : Function1<Any?, Any?> {
  /**
   * The item is ignored, so every input, null included, gives null.
   */
  override fun invoke(item: Any?): Any? = null
}
