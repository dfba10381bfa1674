/*
 * Draws FcIcons.up, using fc("back") as the icon's content description.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun FamPhotoLibraryUpIcon() {
    Icon(FcIcons.up, fc("back"))
}
