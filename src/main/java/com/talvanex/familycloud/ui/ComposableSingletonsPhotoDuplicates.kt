package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Capture-free composable lambdas of the duplicates page, named after their compose group keys.
object `ComposableSingletons$PhotoDuplicatesKt` {
    internal val `lambda$_1416081692`: @Composable RowScope.() -> Unit = { Text(fc("cancel")) }
    internal val `lambda$1398148136`: @Composable RowScope.() -> Unit = { Text(fc("photo_duplicates_start")) }
}
