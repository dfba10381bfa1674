package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// Items of the photo viewer's dropdown menu; every item closes the menu when picked.
@Composable
internal fun ColumnScope.HiddenPhotoMenuContent(
    actions: @Composable (closeMenu: () -> Unit) -> Unit,
    menuState: MutableState<Boolean>,
    canChangeHidden: Boolean,
    movingState: MutableState<Boolean>,
    restore: Boolean,
) {
    // Caller items come first and get a closer that only hides the menu.
    actions { menuState.value = false }
    if (canChangeHidden) {
        // Picking this hides the menu and sets movingState; the label depends only on restore.
        DropdownMenuItem(text = { RestoreMenuLabel(restore) }, onClick = {
            menuState.value = false
            movingState.value = true
        }, modifier = Modifier.testTag("photo:change-hidden"))
    }
}

/** Restore from hidden, or move into hidden. */
@Composable
private fun RestoreMenuLabel(restore: Boolean) = Text(fc(if (restore) "photos_restore_hidden" else "photos_move_hidden"))
