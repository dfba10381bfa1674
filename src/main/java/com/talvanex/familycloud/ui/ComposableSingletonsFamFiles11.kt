package com.talvanex.familycloud.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * A ComposableSingletonClass 的一部分，用来暂存一次编译的 lambda。
 */
@Composable
fun ComposableSingletonsFamFiles11()
{
    // The second argument is the content description that screen readers announce.
    Icon(FcIcons.up, fc("file_up"))
}
