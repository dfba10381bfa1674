/*
 * Renders the name search field for the storage list and ties each edit to the paging state. Every
 * keystroke writes the name filter into the shared filters holder, capped at 200 characters. It
 * also resets the offset and the accumulated list, so code reading those holders starts again from
 * the top. The search key only dismisses focus and the keyboard.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction

internal class StorageSearchItem(
    val focus: androidx.compose.ui.focus.FocusManager,
    val keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    val filtersState: androidx.compose.runtime.MutableState<StorageFilters>,
    val offsetState: androidx.compose.runtime.MutableIntState,
    val allState: androidx.compose.runtime.MutableState<List<kotlinx.serialization.json.JsonElement>>
) {
    @Composable
    fun LazyItemScope.Content() {
        // The field shows filters.name from the shared holder, so typed text appears only after
        // onValueChange writes it back. Pasting 250 characters keeps only the first 200.
        val filters = filtersState.value
        OutlinedTextField(
            value = filters.name,
            onValueChange = remember(filtersState) {
                { value ->
                    // A new name filter restarts paging from the first page.
                    filtersState.value = filtersState.value.copy(name = value.take(200))
                    offsetState.intValue = 0
                    // The offset and the list are reset together, so paging state is always offset
                    // 0 with an empty list after an edit.
                    allState.value = emptyList()
                }
            },
            singleLine = true,
            label = { Text(fc("storage_search_name")) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = remember<KeyboardActionScope.() -> Unit>(focus, keyboard) {
                {
                    // The search action fetches nothing itself, because the filter was already
                    // written on each change. If keyboard is null, only focus is cleared.
                    focus.clearFocus()
                    keyboard?.hide()
                }
            }),
            modifier = Modifier.fillMaxWidth().testTag("storage:search")
        )
    }
}
