package com.talvanex.familycloud.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * A ComposableSingletonClass 的一部分，用来暂存一次编译的 lambda。
 */
@Composable
fun ComposableSingletonsFamFiles14()
{
    // Screen readers announce this back icon as cancel, not back.
    Icon(FcIcons.back, fc("cancel"))
}
