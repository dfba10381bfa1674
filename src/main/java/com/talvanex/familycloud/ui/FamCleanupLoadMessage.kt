/*
 * Prints the "message" field that str reads from the remote load's value, in secondary text color
 * and body style.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.FamCleanupLoadMessage(load: Remote) {
    Text(str(load.value, "message"), color = p.textSecondary, style = FcType.body)
}
