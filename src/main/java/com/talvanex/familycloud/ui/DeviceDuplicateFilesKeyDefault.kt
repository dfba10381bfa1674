/*
 * Returns null as the key for any item it is given.
 */
package com.talvanex.familycloud.ui

object DeviceDuplicateFilesKeyDefault : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
