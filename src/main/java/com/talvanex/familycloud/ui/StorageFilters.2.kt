/*
 * Provides Compose controls for choosing storage filter values: a labelled dropdown that shows the
 * selected option's text, and a full-width dialog that edits a draft copy of StorageFilters. The
 * editor holds two remembered states, the draft and a dateField marker, and passes both to
 * StorageFilterEditorSurface. When the marker is non-blank, a date picker opens, and confirming it
 * writes the picked millis into the matching day of the draft.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.ZoneOffset

@Composable
fun StorageChoice(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    change: (String) -> Unit,
    modifier: Modifier = Modifier,
    tag: String = "",
) {
    // The menu-open flag is local to this control and is cleared both on dismissal and on
    // selection.
    var expanded by remember { mutableStateOf(false) }
    // Focus is cleared before the menu opens, so any focused field gives it up first.
    val manager = LocalFocusManager.current
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = P.textSecondary, style = FcType.meta)
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { manager.clearFocus(); expanded = true },
                modifier = Modifier.fillMaxWidth().testTag(tag),
            ) {
                // Shows the display text of the option whose key equals value; with options
                // [("a","A")], value "a" shows "A" and an unmatched value "x" shows "x" itself.
                Text(
                    options.firstOrNull { it.first == value }?.second ?: value,
                    modifier = Modifier.weight(1f),
                    maxLines = 2,
                )
                // The icon is turned 180 degrees.
                Icon(FcIcons.up, null, modifier = Modifier.rotate(180f))
            }
            // Dismissing only closes the menu; change is not called.
            DropdownMenu(expanded, { expanded = false }) {
                // Each pair is (key, display text); tag "sort" with key "name" gives item tag
                // "sort:name".
                options.forEach { (item, text) ->
                    DropdownMenuItem(
                        text = { Text(text) },
                        onClick = { expanded = false; change(item) },
                        modifier = Modifier.testTag("$tag:$item"),
                    )
                }
            }
        }
    }
}

@Composable
fun StorageFilterEditor(value: StorageFilters, close: () -> Unit, apply: (StorageFilters) -> Unit) {
    // The draft is seeded once from value, because remember has no key, so a later value does not
    // reset it.
    val draft = remember { mutableStateOf(value) }
    // Blank means no picker is shown, "from" edits fromDay, and any other non-blank text edits
    // throughDay.
    val dateField = remember { mutableStateOf("") }
    val context = LocalContext.current
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The surface receives the same state holders, so its edits to draft and dateField drive
        // the picker below.
        StorageFilterEditorSurface(context, draft, dateField, close, apply).Content()
    }
    if (dateField.value.isNotBlank()) {
        // The picker starts on the chosen field's current day; because it sits inside the if, its
        // state is dropped whenever the picker closes.
        val state = rememberDatePickerState(
            if (dateField.value == "from") draft.value.fromDay else draft.value.throughDay,
            yearRange = 1850..2100,
        )
        DatePickerDialog(
            onDismissRequest = { dateField.value = "" },
            confirmButton = {
                TextButton(
                    {
                        // selectedDateMillis can be null, which clears that day so displayDate
                        // shows the any-date label.
                        draft.value = if (dateField.value == "from")
                            draft.value.copy(fromDay = state.selectedDateMillis)
                        else
                            draft.value.copy(throughDay = state.selectedDateMillis)
                        // Clearing the marker closes the picker after the draft is updated.
                        dateField.value = ""
                    },
                    Modifier.testTag("storage:date:confirm"),
                ) { confirmLabel() }
            },
            dismissButton = { TextButton({ dateField.value = "" }) { cancelLabel() } },
        ) { DatePicker(state) }
    }
}

/** A confirm button's label: what confirming does to [action] ("copy", "move", "trash"), or plain confirm. */
@Composable
internal fun confirmLabel(action: String = "") = Text(fc(when (action) {
    "" -> "confirm"; "copy" -> "storage_copy_confirm"; "move" -> "storage_move_confirm"; else -> "storage_trash_confirm"
}))

// Formats epoch millis as a UTC calendar date, or the "any date" label when unset.
internal fun displayDate(context: Context, value: Long?): String =
    value?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }
        ?: fc(context, "storage_any_date")
