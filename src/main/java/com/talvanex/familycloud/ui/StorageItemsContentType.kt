/*
 * Returns null as the content type for every index, after first reading the item at that index.
 */
package com.talvanex.familycloud.ui

class StorageItemsContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
