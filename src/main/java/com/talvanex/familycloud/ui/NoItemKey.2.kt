package com.talvanex.familycloud.ui

/** Yields null for every item. */
data object NoItemKey : (Any) -> Any? {
    /**
     * A null key makes the lazy grid fall back to its default key for that position.
     */
    override fun invoke(p1: Any): Any? = null
}
