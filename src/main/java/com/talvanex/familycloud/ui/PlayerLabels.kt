package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels of the players and the document pager, looked up on every composition like
// retryLabel. RowScope suits button content slots.
internal val backLabel: @Composable RowScope.() -> Unit = { Text(fc("back")) }
internal val stopLabel: @Composable RowScope.() -> Unit = { Text(fc("stop")) }
internal val previousLabel: @Composable RowScope.() -> Unit = { Text(fc("previous")) }
internal val nextLabel: @Composable RowScope.() -> Unit = { Text(fc("next")) }

/** A play time in seconds as the players show it: 90.5 → "1:30", 3725 → "1:02:05"; below zero counts as 0. */
fun duration(seconds: Double): String {
    val s = seconds.coerceAtLeast(0.0).toLong()
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
