package com.talvanex.familycloud.ui

// Maps a list index to the key of the item at that index.
internal fun itemsIndexKey(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { index -> key(items[index]) }
