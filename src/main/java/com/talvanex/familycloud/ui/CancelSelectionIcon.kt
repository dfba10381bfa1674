package com.talvanex.familycloud.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * One of the files screen's fixed labels and icons, written once and reused.
 */
@Composable
fun CancelSelectionIcon()
{
    // Screen readers announce this back icon as cancel, not back.
    Icon(FcIcons.back, fc("cancel"))
}
