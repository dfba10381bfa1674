package com.talvanex.familycloud.ui

// Default content type for lazy list items: none.
object HomeNewNoContentType : (Any?) -> Any? {
    /**
     * Returning null for every item gives all items one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
