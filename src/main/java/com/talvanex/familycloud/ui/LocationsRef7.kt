/*
 * Callback used by the device-files screen that calls locations with its state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

internal data class LocationsRef7(private val location: MutableState<String>) : () -> Unit {
    override fun invoke() = locations(location)
}
