/*
 * A callback that writes its fixed name into the shared city state whenever it is invoked.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

internal class SetCityAction(
    private val name: String,
    private val cityDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        cityDelegate.value = name
    }
}
