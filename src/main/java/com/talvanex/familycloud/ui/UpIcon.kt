package com.talvanex.familycloud.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * One of the files screen's fixed labels and icons, written once and reused.
 */
@Composable
fun UpIcon()
{
    // The second argument is the content description that screen readers announce.
    Icon(FcIcons.up, fc("file_up"))
}
