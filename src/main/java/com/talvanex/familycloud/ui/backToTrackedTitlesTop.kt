/*
 * The same arrow-prefixed "tracked_titles" label as backToTrackedTitles, kept as a separate
 * RowScope val.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backToTrackedTitlesTop: @Composable RowScope.() -> Unit = { Text("← ${fc("tracked_titles")}") }
