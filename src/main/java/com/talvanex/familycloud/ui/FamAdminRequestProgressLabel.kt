package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The "request_progress" label of a TextButton. Text only. */
@Composable fun RowScope.FamAdminRequestProgressLabel() { Text(fc("request_progress")) }
