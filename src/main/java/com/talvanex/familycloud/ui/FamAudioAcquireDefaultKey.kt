package com.talvanex.familycloud.ui

/** Default content type for a lazy-list item: none. */
object FamAudioAcquireDefaultKey : (Any?) -> Any? {
    /**
     * Returning null gives every item the same (no) content type.
     */
    override fun invoke(element: Any?): Any? = null
}
