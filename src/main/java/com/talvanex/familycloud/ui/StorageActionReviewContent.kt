/*
 * Renders a full-screen review of a planned storage action (copy, move or, for any other action,
 * delete) before the user confirms it. StorageActionReviewContent gets all its state from the
 * caller. The plan summary and the error go to StorageActionSummary, the rows come from files, and
 * paging goes through offset, which MoreButton sets to the server's nextOffset. The confirm button
 * passes the current value of shared to commit, and for family actions it stays disabled until
 * that checkbox is ticked. Close, cancel and confirm are all disabled while busy is true.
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Holds no state of its own: the MutableState and MutableIntState parameters belong to the caller,
 * and this class reads files and shared and writes shared and offset.
 */
internal class StorageActionReviewContent(
    private val context: Context,
    private val plan: JsonElement?,
    private val vm: AppViewModel,
    private val keepFolder: String,
    private val action: String,
    private val family: Boolean,
    private val error: String?,
    private val data: Remote,
    private val busy: Boolean,
    private val close: () -> Unit,
    private val files: MutableState<List<JsonElement>>,
    private val offset: MutableIntState,
    private val shared: MutableState<Boolean>,
    private val commit: (Boolean) -> Unit) {
@Composable
operator fun invoke() {
Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
IconButton(onClick = close, enabled = !busy) { Icon(FcIcons.close, fc("close")) }
// Any action other than copy or move gets the delete title, so an unexpected value such as rename
// is still shown as a delete review.
Text(fc(when (action) {
"copy" -> "storage_review_copy"
"move" -> "storage_review_move"
else -> "storage_review_delete"
}), style = FcType.title)
}
// The list content lambda is remembered against the eight values named here. Files, offset and
// shared are not keys, so the same lambda is kept when they change, and it reads files.value each
// time it runs.
LazyColumn(Modifier.weight(1f).testTag("storage:review:files"), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = remember<LazyListScope.() -> Unit>(context, plan, vm, keepFolder, action, family, error, data) { {
// A null plan is passed on as JsonNull, so the summary row is shown even before a plan exists.
item { with(StorageActionSummary(context, plan ?: JsonNull, vm, keepFolder, action, family, error)) { invoke() } }
val values = files.value
// Rows are keyed by their id field, so ids must be unique across all loaded pages, because
// LazyColumn rejects duplicate keys.
items(values, key = { str(it, "id") }) { file -> FileRow(file, keepFolder, vm) }
// One status row covers both cases: it appears while a page loads and stays for as long as
// data.error is set.
if (data.loading || data.error != null) item { LoadStatus(data, offset) }
// a non-null offset means another page can be loaded
if (obj(data.value)["nextOffset"]?.takeUnless { it == JsonNull } != null) item { MoreButton(data, offset) }
} })
// The consent row exists only for family actions. Otherwise shared keeps the caller's value, which
// still reaches commit but no longer gates the confirm button.
if (family) Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
Checkbox(checked = shared.value, onCheckedChange = remember(shared) { { value: Boolean -> shared.value = value } }, modifier = Modifier.testTag("storage:review:family-consent"))
Text(fc("storage_family_ack"), style = FcType.body)
}
Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
TextButton(onClick = close, modifier = Modifier.testTag("storage:review:cancel"), enabled = !busy) { cancelLabel() }
Spacer(Modifier.weight(1f))
// The lambda reads shared.value at click time, so commit gets the checkbox state at that moment.
// Keying on the state object rather than its value keeps the lambda stable across toggles.
Button(onClick = remember(commit, shared) { { commit(shared.value) } }, modifier = Modifier.testTag("storage:review:confirm"), enabled = !busy && (!family || shared.value)) { confirmLabel(action) }
}
}
}
}

/** One file of the plan: its name, and where it is now. */
@Composable
private fun FileRow(file: JsonElement, keepFolder: String, vm: AppViewModel) = Column {
    Text(str(file, "name"), style = FcType.item)
    // Any space value other than family is labelled as files, and sizeBytes is converted to Long
    // before vm.formatSize formats it.
    Text(fc(if (str(file, "space") == "family") "family" else "files") + " / " + str(file, "path") + " · " + vm.formatSize(num(file, "sizeBytes").toLong()), color = P.textSecondary, style = FcType.meta)
}

/** A page of the plan loading, or why it failed. */
@Composable
private fun LoadStatus(data: Remote, offset: MutableIntState) = BusyOrError(data)

/** Loads the plan's next page. */
@Composable
private fun MoreButton(data: Remote, offset: MutableIntState) =
    TextButton({ offset.intValue = num(data.value, "nextOffset").toInt() }, Modifier.testTag("storage:review:more"), enabled = !data.loading) { Text(fc("storage_review_more")) }
