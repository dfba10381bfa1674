/*
 * Shows a row text from fc for the unprefixed key "cancel", not a screen-specific one.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.FamPhotoLibraryCancel() {
    Text(fc("cancel"))
}
