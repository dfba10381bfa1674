package com.talvanex.familycloud.ui

/** Maps an item index to the key of the item at that index. */
private class ItemKeyLookup(
    private val key: (Any) -> Any?,
    /** The items being looked up. */
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
