/*
 * Shows a full-screen editor for a storage filter draft. Each section writes a new copy of the
 * draft on every edit, and the caller sees nothing until Apply passes the current draft to
 * onApply. Close only calls onClose and leaves the draft as it is. Clear all puts back a default
 * StorageFilters(). While draft.value.valid() is false, Apply is disabled and a warning is added
 * at the end of the list. The typed date text lives in a separate dateField state, which the
 * caller owns along with the draft.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Both MutableState values belong to the caller, so edits made here outlive this object and show
 * up wherever else the caller reads them. The context is passed only to the date section.
 */
internal class StorageFilterEditorSurface(
    private val context: Context,
    private val draft: MutableState<StorageFilters>,
    private val dateField: MutableState<String>,
    private val onClose: () -> Unit,
    private val onApply: (StorageFilters) -> Unit,
) {
    @Composable
    fun Content() {
        Surface(modifier = Modifier.fillMaxSize(), color = p.canvas) {
            // The inset paddings keep the header and the bottom buttons clear of the status bar,
            // the navigation bar and the on-screen keyboard.
            Column(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .imePadding(),
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClose) {
                        Icon(
                            FcIcons.close,
                            fc("close"),
                            tint = p.textSecondary,
                        )
                    }
                    Text(fc("storage_filters"), style = FcType.title)
                }
                // With weight(1f) the list takes only the height the header and button row leave,
                // so it scrolls and the buttons stay pinned below it.
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .testTag("storage:filter-editor"),
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The type and source, on the draft; the paging it resets is the caller's to
                    // reset once the draft is applied.
                    item { VideoStorageTypeItem(draft, remember { mutableIntStateOf(0) }, remember { mutableStateOf(emptyList()) }) }
                    item { SearchTermsSection(draft) }
                    item { HorizontalDivider() }
                    item { SizeSection(draft) }
                    item { ModifiedDateSection(draft, dateField, context) }
                    item { HorizontalDivider() }
                    item { SortingSection(draft) }
                    // This uses the same valid() check that enables Apply, so the warning appears
                    // exactly when Apply is disabled. For example, a draft that fails valid()
                    // shows this line with a greyed-out Apply.
                    if (!draft.value.valid()) {
                        item {
                            Text(
                                fc("fix_invalid_filter"),
                                color = HubColor.warning,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only the draft is reset here, and dateField is not touched, so any date text
                    // already typed stays in that field.
                    TextButton({ draft.value = StorageFilters() }) {
                        Icon(
                            FcIcons.close,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(fc("clear_all"))
                    }
                    // The weighted spacer takes the free width and pushes Apply to the far end,
                    // away from Clear all.
                    Spacer(Modifier.weight(1f))
                    // onApply gets draft.value as it is at the moment of the click. Nothing here
                    // closes the editor after that, so the caller decides what happens next.
                    Button(
                        onClick = { onApply(draft.value) },
                        modifier = Modifier.testTag("storage:filter:apply"),
                        enabled = draft.value.valid(),
                    ) {
                        Text(fc("apply"))
                    }
                }
            }
        }
    }
}

// The editor's sections, each on the draft only (the type and where the copies came from are
// VideoStorageTypeItem's): the name, the size and date bounds, and which date the bounds read (dateBasis).

@Composable
private fun LazyItemScope.SearchTermsSection(draft: MutableState<StorageFilters>) = OutlinedTextField(
    draft.value.name, { draft.value = draft.value.copy(name = it.take(200)) }, Modifier.fillMaxWidth().testTag("storage:filter:name"),
    label = { Text(fc("storage_search_name")) }, singleLine = true,
)

/**
 * This puts the size heading above the row that StorageAmountRowItem builds from the draft. That
 * row is invoked with this LazyItemScope as its receiver, so both render in the same list item.
 */
@Composable
private fun LazyItemScope.SizeSection(draft: MutableState<StorageFilters>) {
    Text(fc("storage_filter_size"), style = FcType.item)
    StorageAmountRowItem(draft).invoke(this)
}

/**
 * This puts the date heading above the date help row. That row takes the draft, the typed
 * dateField text and the context.
 */
@Composable
private fun LazyItemScope.ModifiedDateSection(draft: MutableState<StorageFilters>, dateField: MutableState<String>, context: Context) {
    Text(fc("storage_filter_dates"), style = FcType.item)
    StorageDateHelpItem(dateField, draft, context).invoke(this)
}

/**
 * The list pairs each value that can be stored in dateBasis with its label. A choice replaces the
 * draft with a copy that has only dateBasis changed.
 */
@Composable
private fun LazyItemScope.SortingSection(draft: MutableState<StorageFilters>) = StorageChoice(
    fc("storage_date_basis"), draft.value.dateBasis,
    listOf("modified" to fc("storage_date_modified"), "taken" to fc("storage_date_taken")),
    { draft.value = draft.value.copy(dateBasis = it) }, Modifier.fillMaxWidth(), "storage:filter:date-basis",
)

/** The filter editor's labels. */
internal object S {
    // The size labels are composable, so they can only be read during composition.
    @Composable fun StorageFilterMinLabel() = fc("storage_min_size")
    @Composable fun StorageFilterMaxLabel() = fc("storage_max_size")
    // The date labels take a Context instead of being composable, so they can be built outside
    // composition. Each one joins its label, ": " and displayDate of the draft's fromDay or
    // throughDay.
    fun StorageFilterDateLabelFrom(draft: MutableState<StorageFilters>, context: Context) =
        fc(context, "storage_date_from") + ": " + displayDate(context, draft.value.fromDay)
    fun StorageFilterDateLabelThrough(draft: MutableState<StorageFilters>, context: Context) =
        fc(context, "storage_date_to") + ": " + displayDate(context, draft.value.throughDay)
}
