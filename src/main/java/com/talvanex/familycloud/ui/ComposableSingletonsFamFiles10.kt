package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A ComposableSingletonClass 的一部分，用来暂存一次编译的 lambda。
 */
@Composable
fun RowScope.ComposableSingletonsFamFiles10()
{
    // Extends RowScope, so it can only be placed inside Row content.
    Text(fc("move"))
}
