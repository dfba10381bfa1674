/*
 * Clicking only clears the revoke flag, and the button is disabled while revoking is true, so a
 * running revoke cannot be cancelled from here.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Cancel on the revoke confirmation: just closes the dialog.
@Composable
internal fun DismissRevokeButton(
    revoking: MutableState<Boolean>,
    revoke: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    // The click lambda is created once and kept across recompositions; it writes through the
    // captured state holder rather than a copied value.
    val onClick = remember {
        {
            revoke.value = false
        }
    }
    TextButton(
        onClick = onClick,
        enabled = !revoking.value,
        content = content
    )
}
