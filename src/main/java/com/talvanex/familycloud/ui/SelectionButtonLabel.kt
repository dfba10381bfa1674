/*
 * Picks the selection button's label. It shows add-selected while picking, save-private when the
 * active value has the "copy" flag, and otherwise add-to-album.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SelectionButtonLabel(active: Remote, picking: MutableState<Boolean>) {
    Text(fc(if (picking.value) "photos_add_selected" else if (flag(active.value, "copy")) "photos_save_private" else "photos_add_album"))
}
