/*
 * Wraps the location state as a no-argument callback that calls locations with it.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

internal data class LocationsRef4(private val location: MutableState<String>) : () -> Unit {
    override fun invoke() = locations(location)
}
