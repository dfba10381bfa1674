package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A second "← requests" TextButton label. Text only — the button wrapper is at the
 *  call site. */
@Composable fun RowScope.FamAdminRequestsTabLabel() { Text("← " + fc("requests")) }
