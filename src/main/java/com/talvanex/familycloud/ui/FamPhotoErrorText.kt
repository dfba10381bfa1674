/*
 * Shows the current error message as text inside a row, and the state must hold a non-null value
 * whenever this is composed.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.FamPhotoErrorText(
    error: MutableState<String?>,
) {
    Text(error.value!!)
}
