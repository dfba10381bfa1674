package com.talvanex.familycloud.ui

// Default content type: every item shares the null type.
object NullContentType : (Any?) -> Any? {
    /**
     * Lazy lists may then reuse any item's composition for another.
     */
    override fun invoke(item: Any?): Any? = null
}
