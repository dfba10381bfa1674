package com.talvanex.familycloud.ui

/**
 * Default per-item lambda of the person list; yields null for every item.
 */
internal object SetMainPhotoDefaultKey : Function1<Any?, Any?> {
  override operator fun invoke(item: Any?): Any? {
    // Yields null for any input, including a null item.
    return null
  }
}
