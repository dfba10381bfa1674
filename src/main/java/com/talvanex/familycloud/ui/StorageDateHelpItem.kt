/*
 * Shows a help line and two full-width buttons for the date range of a storage filter draft. The
 * buttons do not edit the draft; they only set the shared dateField to "from" or "through", so
 * whatever reads dateField decides which date to change. Their labels are built from the draft and
 * the context.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// Filter editor list item: date help text plus the "from" and "through" date buttons.
internal class StorageDateHelpItem(
    private val dateField: MutableState<String>,
    private val draft: MutableState<StorageFilters>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(
            fc("storage_date_unknown_help"),
            color = P.textSecondary,
            style = FcType.meta
        )
        OutlinedButton(
            { 
                // Code that reads dateField must match this exact string.
                dateField.value = "from"
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("storage:filter:from")
        )
        {
            // The whole draft state is passed, not a single date value.
            Text(text = S.StorageFilterDateLabelFrom(draft, context))
        }
        OutlinedButton(
            { 
                dateField.value = "through"
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("storage:filter:through")
        )
        {
            Text(text = S.StorageFilterDateLabelThrough(draft, context))
        }
    }
}
