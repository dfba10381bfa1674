/*
 * Renders, inside a row, whatever activity.fc returns for "retry" as the label of an action.
 */
package com.talvanex.familycloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvanex.familycloud.ui.fc

@Composable
internal fun RowScope.ActionLabel(activity: ShareFilesActivity) {
    Text(activity.fc("retry"))
}
