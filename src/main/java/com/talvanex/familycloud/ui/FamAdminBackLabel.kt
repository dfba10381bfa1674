package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Generic "← back" label of a TextButton. Text only — the button wrapper stays at the
 *  call site. */
@Composable fun RowScope.FamAdminBackLabel() { Text("← " + fc("back")) }
