/*
 * Shows the fc text for "home_editor_help" in the secondary color at body style.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HomeEditorHelpItem(
) {
    Text(fc("home_editor_help"), color = p.textSecondary, style = FcType.body)
}
