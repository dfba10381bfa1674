/*
 * Two Compose screens drive photo sharing through the view model's JSON service.
 * PhotoSharingReview loads the people who can be shared with and, for an existing album share, its
 * current members. It lets the user pick recipients and editors, then hands the live state holders
 * to savePhotoSharingReview on confirm. PhotoShareTasks polls the sharing jobs every two seconds
 * while any job is queued, copying or indexing. It reports state changes and finished copies to
 * its callbacks and shows one job in a panel whose button calls runPhotoShareJob.
 */
package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull

@Composable
fun PhotoSharingReview(
    vm: AppViewModel,
    albumId: String? = null,
    existingShare: String? = null,
    photoIds: List<String> = emptyList(),
    initialTitle: String = "",
    notice: (String) -> Unit,
    close: () -> Unit,
    done: () -> Unit,
) {
	val ctx = LocalContext.current
	val scope = rememberCoroutineScope()
	val keyboard = LocalSoftwareKeyboardController.current
	// Incrementing retry changes the key given to remote; the retry button below uses this to ask
	// for the people list again.
	var retry by remember { mutableIntStateOf(0) }
	val people = remote(retry) { vm.service.requestJson("GET", "/api/photos/sharing/people") }
	// Keyed on existingShare; a new share makes no request and uses JsonNull in its place.
	val existing = remote(existingShare) { if (existingShare == null) JsonNull else vm.service.requestJson("GET", "/api/photos/albums/${enc(existingShare)}/sharing") }
	// Title, recipients, editors and the initialised flag survive recreation through
	// rememberSaveable, while busy and failure use remember and start over.
	val title = rememberSaveable { mutableStateOf(initialTitle) }
	var drafted by title
	val recipients = rememberSaveable { mutableStateOf(emptyList<Long>()) }
	var selected by recipients
	val editorIds = rememberSaveable { mutableStateOf(emptyList<Long>()) }
	var editors by editorIds
	var initialised by rememberSaveable { mutableStateOf(false) }
	val busyState = remember { mutableStateOf(false) }
	var busy by busyState
	val failure = remember { mutableStateOf("") }
	// Seed the selection once from the album's current sharing.
	LaunchedEffect(existing.value) {
		// The saved initialised flag keeps a later emission or a recreation from overwriting the
		// user's edits. Nothing is seeded while loading or after an error, so seeding waits for
		// the next value. Members whose role is editor start with the editor box ticked.
		if (existingShare != null && !initialised && !existing.loading && existing.error == null) {
			selected = rows(existing.value).map { num(it, "id").toLong() }
			editors = rows(existing.value).filter { str(it, "role") == "editor" }.map { num(it, "id").toLong() }
			initialised = true
		}
	}
	// Back navigation is ignored while a save is running.
	BackHandler(enabled = !busy) { close() }
	Column(Modifier.fillMaxSize().imePadding()) {
		Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
			IconButton(close, enabled = !busy) { Icon(Icons.Default.Close, null) }
			Text(fc(if (existingShare == null) "photos_share_copies" else "photos_manage_sharing"), Modifier.weight(1f), maxLines = 1, style = FcType.item)
			// The state holders themselves, not their values, go to savePhotoSharingReview, so it
			// works on the current selection and title and can set failure and busy. The button
			// needs the people list loaded without error. Managing an existing share also needs
			// seeding finished. A new share needs at least one recipient and a non-blank title.
			Button(
				onClick = {
					busy = true; failure.value = ""
					scope.launch { savePhotoSharingReview(notice, ctx, existingShare, done, vm, recipients, editorIds, albumId, photoIds, title, failure, busyState) }
				},
				modifier = Modifier.padding(end = 8.dp).testTag("photos:confirm-sharing"),
				enabled = !busy && !people.loading && people.error == null && (existingShare == null || (initialised && existing.error == null)) && (existingShare != null || (selected.isNotEmpty() && drafted.trim().isNotEmpty())),
			) { Text(fc(if (busy) "photos_busy" else if (existingShare == null) "photos_confirm_share" else "save")) }
		}
		LazyColumn(
			Modifier.weight(1f),
			contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 20.dp + LocalBottomChromeInset.current),
			verticalArrangement = Arrangement.spacedBy(16.dp),
		) {
			// Only a new share asks for a title; an existing album keeps its own.
			if (existingShare == null) item { OutlinedTextField(drafted, { drafted = it }, Modifier.fillMaxWidth(), label = { Text(fc("photos_share_intro")) }, singleLine = true) }
			item { Text(fc("photos_share_people"), style = FcType.item) }
			// While loading, a message is shown; after an error, a retry button bumps retry.
			if (people.loading || people.error != null) item {
				if (people.loading) Text(fc("photos_share_loading"), style = FcType.body, color = P.textSecondary)
				else TextButton({ retry++ }) { Text(fc("photos_retry")) }
			} else {
				val peopleRows = rows(people.value) + rows(existing.value)
				if (peopleRows.isEmpty()) item { Text(fc("photos_share_empty"), style = FcType.body, color = P.textSecondary) } else {
					val all = rows(people.value).map { num(it, "id").toLong() }
					// Toggles between every person from the people list and nothing. With people 1
					// and 2, a selection of [1, 2, 5] clears to []. From [1] it becomes [1, 2],
					// which drops members known only from the existing share. The editors list is
					// left as it is.
					item { TextButton({ selected = if (selected.containsAll(all)) emptyList() else all }) { Text(fc("photos_share_select")) } }
					// Both sources are merged and de-duplicated by id because the id is the lazy
					// list key, and keys must be unique.
					items(items = (rows(people.value) + rows(existing.value)).distinctBy { num(it, "id") }, key = { num(it, "id").toLong() }) { member ->
						val id = num(member, "id").toLong()
						val role = str(member, "role")
						// Unticking someone also removes them from editors; the id check reads the
						// just-updated selection.
						Row(Modifier.fillMaxWidth().selectable(selected = id in selected, role = Role.Checkbox, onClick = {
							keyboard?.hide()
							selected = if (id in selected) selected - id else selected + id
							if (id !in selected) editors = editors - id
						}).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
							Checkbox(id in selected, null)
							Column(Modifier.weight(1f).padding(horizontal = 8.dp)) { Text(str(member, "name"), style = FcType.item); if (role == "editor") Text(fc("photos_shared_people"), style = FcType.body, color = P.textSecondary) }
							// The editor checkbox appears only for selected people; distinct keeps
							// one entry per id when ticking.
							if (id in selected) Checkbox(id in editors, { editors = if (it) (editors + id).distinct() else editors - id })
						}
					}
				}
			}
			// Only editors who are still selected count toward showing the editor note.
			if (selected.any { it in editors }) item { Text(fc("photos_share_editor_note"), style = FcType.body, color = P.textSecondary) }
			item { Text(fc("photos_share_note"), style = FcType.body, color = P.textSecondary) }
			// A non-empty failure message is shown last, in the danger colour.
			failure.value.takeIf { it.isNotEmpty() }?.let { item { Text(it, style = FcType.body, color = P.danger) } }
		}
	}
}

@Composable
fun PhotoShareTasks(vm: AppViewModel, notice: (String) -> Unit, changed: () -> Unit = {}) {
	val ctx = LocalContext.current
	val scope = rememberCoroutineScope()
	val revision = remember { mutableIntStateOf(0) }
	var retry by revision
	// The revision holder is the key for remote. Both the poll loop and runPhotoShareJob, which
	// receives the holder itself, refer to it.
	val data = remote(retry) { vm.service.requestJson("GET", "/api/photos/sharing/jobs") }
	// Holds the ids of jobs that were active in the previous result.
	var ready by remember { mutableStateOf<Set<String>>(emptySet()) }
	// Maps each jobId to its state from the previous result.
	var previous by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
	// Queued, copying and indexing count as active; ready and failed do not.
	val active = rows(data.value).filter { str(it, "state") in listOf("queued", "copying", "indexing") }
	LaunchedEffect(data.value) {
		// changed fires when a job seen in the last result now has a different state. Jobs new to
		// this result do not count, so the first load never fires it.
		if (rows(data.value).any { previous.containsKey(str(it, "jobId")) && previous[str(it, "jobId")] != str(it, "state") }) changed()
		previous = rows(data.value).associate { str(it, "jobId") to str(it, "state") }
		// If job J was copying, ready became {J}. When the next result shows J as ready, changed
		// fires from the state check and this notice is posted. A job already ready on first load
		// posts nothing.
		if (rows(data.value).any { str(it, "state") == "ready" && str(it, "jobId") in ready }) notice(fc(ctx, "photos_copy_ready"))
		ready = active.map { str(it, "jobId") }.toSet()
		// Poll again while copies are still running.
		if (active.isNotEmpty()) {
			// Bumping retry changes the key given to remote, asking for the jobs again after two
			// seconds.
			delay(2_000)
			retry++
		}
	}
	// Prefers the first active job that is past queued, then the last queued one, and falls back
	// to the first failed job. With [queued A, copying B] it shows B.
	val visible = active.firstOrNull { str(it, "state") != "queued" } ?: active.lastOrNull() ?: rows(data.value).firstOrNull { str(it, "state") == "failed" }
	if (visible != null) Panel {
		Text(str(visible, "name"), maxLines = 1, style = FcType.item)
		val state = str(visible, "state")
		Text(when (state) { "failed" -> str(visible, "error"); "copying" -> ctx.getString(R.string.fa_photos_copying, num(visible, "copied").toInt(), num(visible, "total").toInt()); "indexing" -> ctx.getString(R.string.fa_photos_copy_indexing, num(visible, "indexed").toInt(), num(visible, "total").toInt()); else -> fc("photos_copy_waiting") }, color = if (state == "failed") P.danger else P.textSecondary, style = FcType.body)
		// The total > 0 guard avoids dividing by zero. The fraction uses copied even while
		// indexing, so 30 of 120 copied draws 0.25, and coerceIn keeps it between 0 and 1.
		if (num(visible, "total") > 0) LinearProgressIndicator({ (num(visible, "copied") / num(visible, "total")).toFloat().coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
		// The test tag carries the shown job's id, and the whole job row is passed along, not just
		// its id.
		TextButton({ scope.launch { runPhotoShareJob(notice, ctx, vm, visible, revision) } }, Modifier.testTag("photos:share-job:${str(visible, "jobId")}")) { PhotoShareTaskButtonLabel(visible) }
	}
}
