/*
 * Orders device photos by entry name, ignoring case; other argument types throw
 * ClassCastException.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.files.DevicePhoto

private class DeviceFileNameComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as DevicePhoto).entry.name.lowercase(), (b as DevicePhoto).entry.name.lowercase())
}
