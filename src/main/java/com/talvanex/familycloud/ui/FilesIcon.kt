package com.talvanex.familycloud.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * One of the files screen's fixed labels and icons, written once and reused.
 */
@Composable
fun FilesIcon()
{
    // Reuses the files label as this icon's accessibility description.
    Icon(FcIcons.files, fc("files"))
}
