/*
 * Maps a list index to the content type of the item there.
 */
package com.talvanex.familycloud.ui

internal fun itemsIndexContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { index -> contentType(items[index]) }
