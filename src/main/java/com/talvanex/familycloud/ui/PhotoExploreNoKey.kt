package com.talvanex.familycloud.ui

/** Default content type for lazy list items: none. */
object PhotoExploreNoKey : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
