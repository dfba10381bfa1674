package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The "verify" label of a Button. Text only — the button wrapper stays at the call site. */
@Composable fun RowScope.FamAdminVerifyLabel() { Text(fc("verify")) }
