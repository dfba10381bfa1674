/*
 * Turns a per-item content type lambda into a function that takes an index into items.
 */
package com.talvanex.familycloud.ui

class DeviceDuplicateFilesContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
