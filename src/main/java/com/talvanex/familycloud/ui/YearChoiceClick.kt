/*
 * Each invoke writes choice into yearDelegate, so composables reading that state recompose.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

internal class YearChoiceClick(
    private val choice: String,
    private val yearDelegate: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        yearDelegate.value = choice
    }
}
