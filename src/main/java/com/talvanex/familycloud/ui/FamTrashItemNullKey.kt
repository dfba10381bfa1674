package com.talvanex.familycloud.ui

// Default content type: every item maps to null.
private object FamTrashItemNullKey : (Any?) -> Nothing? {
    /**
     * All items share one content type, since every item gets null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
