/*
 * Callback used by the downloads screen that calls locations with its state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

internal data class LocationsRef8(private val location: MutableState<String>) : () -> Unit {
    override fun invoke() = locations(location)
}
