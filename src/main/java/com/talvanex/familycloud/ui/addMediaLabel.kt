/*
 * A top-level button label showing the fc text for the "add_media" key.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val addMediaLabel: @Composable RowScope.() -> Unit = { Text(fc("add_media")) }
