package com.talvanex.familycloud.ui

// Content type used for every item when none is given.
object ItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts them all in one reuse group.
     */
    override fun invoke(it: Any?): Any? = null
}
