package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The "sources_updates" label of a TextButton. Text only — the button wrapper stays at
 *  the call site. */
@Composable fun RowScope.FamAdminSourcesUpdatesLabel() { Text(fc("sources_updates")) }
