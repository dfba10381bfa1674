/*
 * Draws FcIcons.more, using fc("file_open_actions") as the icon's content description.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun FamPhotoLibraryMoreIcon() {
    Icon(FcIcons.more, fc("file_open_actions"))
}
