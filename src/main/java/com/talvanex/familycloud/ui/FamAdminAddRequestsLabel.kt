package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The "add_requests" label of a TextButton. Text only. */
@Composable fun RowScope.FamAdminAddRequestsLabel() { Text(fc("add_requests")) }
