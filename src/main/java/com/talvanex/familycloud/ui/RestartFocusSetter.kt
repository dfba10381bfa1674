package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

/**
 * Handles the restart focus setter action.
 *
 * @property restartFocus Mutable state for focus restart.
 */
internal class RestartFocusSetter(
    private val restartFocus: MutableState<Boolean>
) : (Boolean) -> Unit {

    /**
     * Sets the restart focus flag.
     *
     * @param p1 New restart focus value.
     */
    override fun invoke(p1: Boolean) {
        // The value is stored as given, with no check against the current one.
        restartFocus.value = p1
    }
}
