package com.talvanex.familycloud.ui

/**
 * Returns null for every item, so items get no explicit key.
 */
private object NoItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
