/*
 * Orders device photos by entry size, largest first, by passing b before a.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.files.DevicePhoto

internal class DeviceFileSizeDescComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((b as DevicePhoto).entry.size, (a as DevicePhoto).entry.size)
}
