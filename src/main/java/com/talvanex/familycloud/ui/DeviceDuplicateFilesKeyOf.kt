/*
 * Maps an index to the key of the item at that index in items.
 */
package com.talvanex.familycloud.ui

class DeviceDuplicateFilesKeyOf(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
