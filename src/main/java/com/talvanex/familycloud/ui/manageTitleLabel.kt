/*
 * A RowScope label showing the fc text for "manage_title", for use inside a button.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val manageTitleLabel: @Composable RowScope.() -> Unit = { Text(fc("manage_title")) }
