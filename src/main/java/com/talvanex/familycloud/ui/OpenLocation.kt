/*
 * Reads the location state once and suspends while the view model opens that space.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

internal suspend fun openLocation(vm: AppViewModel, locationState: MutableState<String>) {
    vm.openSpace(locationState.value)
}
