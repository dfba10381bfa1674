/*
 * Shows, inside a row, a text label from fc for "people_add".
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.FamPeopleAdd() {
    Text(fc("people_add"))
}
