package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The "add_progress" label of a Button. Text only. */
@Composable fun RowScope.FamAdminAddProgressLabel() { Text(fc("add_progress")) }
