/*
 * No-argument callback that calls locations with its captured location state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

internal data class LocationsRef5(private val location: MutableState<String>) : () -> Unit {
    override fun invoke() = locations(location)
}
