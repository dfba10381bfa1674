package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Capture-free composable lambdas of the duplicates page, named after their compose group keys.
object `ComposableSingletons$PhotoDuplicatesKt` {
    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(fc("cancel")) }
    internal val startLabel: @Composable RowScope.() -> Unit = { Text(fc("photo_duplicates_start")) }
}
