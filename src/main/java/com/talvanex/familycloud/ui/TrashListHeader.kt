/*
 * Shows the trash help text, either as a full page heading or as plain body text, followed by a
 * reload button.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.TrashListHeader(showHeading: Boolean, revision: MutableIntState) {
    if (showHeading) {
        PageHeading(fc("trash_title"), fc("trash_help"))
    } else {
        Text(fc("trash_help"), style = FcType.body)
    }
    // Reloading only increments revision and leaves the refetch to whatever watches it.
    TextButton(onClick = remember { { revision.intValue += 1 } }) { Text(fc("storage_reload")) }
}
