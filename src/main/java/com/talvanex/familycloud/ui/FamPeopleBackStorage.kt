/*
 * Shows a row text label: a left arrow joined to fc's "storage" result.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.FamPeopleBackStorage() {
    Text("← " + fc("storage"))
}
