package com.talvanex.familycloud.ui

private class ItemContentTypeLookup(
    /** Computes the content type of an item. */
    private val contentType: (Any?) -> Any?,
    /** The items being looked up. */
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Grid items that share a content type can reuse each other's composition.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
