package com.talvanex.familycloud.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * A ComposableSingletonClass 的一部分，用来暂存一次编译的 lambda。
 */
@Composable
fun ComposableSingletonsFamFiles12()
{
    // Reuses the files label as this icon's accessibility description.
    Icon(FcIcons.files, fc("files"))
}
