/*
 * Provides a private Close text button that resets a caller-owned Boolean state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The tap only writes false; it never toggles the state.
 */
@Composable private fun FamPhotoViewerCloseButton(shareState: MutableState<Boolean>): Unit = TextButton(
    onClick = { shareState.value = false }
) { Text("Close") }
