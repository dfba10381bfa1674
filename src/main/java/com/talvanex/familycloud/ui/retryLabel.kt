/*
 * A RowScope label for retry buttons, showing the fc text for "retry".
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val retryLabel: @Composable RowScope.() -> Unit = { Text(fc("retry")) }
