/*
 * Renders one row of two single-line text fields that edit the minimum and maximum size strings of
 * a shared StorageFilters draft. Each field reads its text from the draft, and each keystroke
 * writes back a copy of the draft in which only that field has changed. The holder of the
 * MutableState therefore sees every edit, and the other field's value is kept.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Filter editor list item: minimum and maximum size fields side by side.
internal class StorageAmountRowItem(
    private val draft: MutableState<StorageFilters>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        )
        {
            // The 12 dp spacing goes between the fields, and weight(1f) on both splits the
            // remaining width equally.
            OutlinedTextField(
                value = draft.value.minMiB, 
                onValueChange = { 
                    draft.value = draft.value.copy(minMiB = it.take(20))
                }, 
                modifier = Modifier
                    .weight(1f)
                    .testTag("storage:filter:min"), 
                label = { Text(S.StorageFilterMinLabel()) }, 
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
            OutlinedTextField(
                value = draft.value.maxMiB, 
                onValueChange = { 
                    draft.value = draft.value.copy(maxMiB = it.take(20))
                }, 
                modifier = Modifier
                    .weight(1f)
                    .testTag("storage:filter:max"), 
                label = { Text(S.StorageFilterMaxLabel()) }, 
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), 
                singleLine = true
            )
        }
    }
}
