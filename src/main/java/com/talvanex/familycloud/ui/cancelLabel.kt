/*
 * A RowScope button label showing the fc text for the "cancel" key.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(fc("cancel")) }
