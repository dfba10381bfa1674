/*
 * Data class, so instances holding the same state object compare equal.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

internal data class LocationsRef6(private val location: MutableState<String>) : () -> Unit {
    override fun invoke() = locations(location)
}
