package com.talvanex.familycloud.ui

// Default item key: gives no key for any item.
private object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so null and non-null values both get null.
     */
    override fun invoke(value: Any?) = null
}
