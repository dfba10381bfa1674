/*
 * Builds the Compose screens for organizing the people found in photos: a paged people list whose
 * Edit button opens a merge, a picker for a person's main photo from their timeline, and a dialog
 * that sets the open photo as someone's main photo. It also provides a pinch modifier that steps
 * the photo grid layout, and a menu that picks the face size. Data arrives as JsonElement rows
 * read through str, rows and flag, and is fetched with vm.service.requestJson inside offMain.
 * Main-photo saves POST a photoId to /api/photos/people/{id}/photo. Face size and photo layout
 * live in the shared style from LocalFamStyle and are written back through LocalSaveFamStyle, so
 * the people list, the face size menu and the pinch all see the same state. Results go back to the
 * caller through callbacks such as changed, saved, dismiss and notice.
 */
package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Indexed by style.faceSize, so its four entries must stay in step with the four sizes chosen in
 * OrganizePhotoPeople.
 */
private val thumbnailSizeLabels = listOf(
    "thumbnail_size_small",
    "thumbnail_size_medium",
    "thumbnail_size_large",
    "thumbnail_size_extra_large",
)

/**
 * Shows a person's thumbnail cropped to a circle. The URL carries updatedAt as v, so a person
 * whose record changed gets a different URL.
 */
@Composable
internal fun PersonPortrait(
    vm: AppViewModel,
    person: JsonElement,
    modifier: Modifier,
    description: String? = null,
) {
    val context = LocalContext.current
    val personId = str(person, "id")
    val updatedAt = str(person, "updatedAt")
    // The request is rebuilt only when the context, view model, person id or updatedAt changes.
    // With both Coil caches disabled, each load goes to the network instead of reusing an older
    // image.
    val request = remember(context, vm, personId, updatedAt) {
        ImageRequest.Builder(context)
            .data(mediaUrl(vm.service, "/api/photos/people/${enc(personId)}/thumbnail?v=${enc(updatedAt)}"))
            .memoryCachePolicy(CachePolicy.DISABLED)
            .diskCachePolicy(CachePolicy.DISABLED)
            .build()
    }
    AsyncImage(
        request,
        contentDescription = description,
        contentScale = ContentScale.Crop,
        modifier = modifier.clip(CircleShape),
    )
}

/**
 * Lists people 100 per page and appends each page to the list. Edit opens MergePhotoPeople with
 * that person as keeper and everyone else loaded as candidates.
 */
@Composable
internal fun OrganizePhotoPeople(
    vm: AppViewModel,
    changed: () -> Unit,
    dismiss: () -> Unit,
) {
    val style = LocalFamStyle.current
    // style.faceSize must be 0 to 3, the same range thumbnailSizeLabels covers; for example, 2
    // gives 92.dp.
    val faceSize = listOf(54.dp, 72.dp, 92.dp, 112.dp)[style.faceSize]
    var people by remember { mutableStateOf<List<JsonElement>>(emptyList()) }
    // Together with pageKey this keys the loader below; raising it by one fetches and appends the
    // next page.
    var nextPage by remember { mutableIntStateOf(1) }
    // Bumped to force a reload when nextPage is already 1. Setting nextPage to 1 again would not
    // change that key, so the effect would not rerun.
    var pageKey by remember { mutableIntStateOf(0) }
    var hasMore by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var mergeError by remember { mutableStateOf<String?>(null) }
    // Id and name of the person whose Edit was pressed. While it is non-null, the merge dialog is
    // shown.
    var pendingPerson by remember { mutableStateOf<Pair<String, String>?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Back only leaves the screen while no merge error is pending.
    BackHandler {
        if (mergeError == null) dismiss()
    }
    // Reruns whenever nextPage or pageKey changes, and Compose cancels any run that is still in
    // flight.
    LaunchedEffect(nextPage, pageKey) {
        loading = true
        loadError = null
        try {
            val response = offMain {
                vm.service.requestJson("GET", "/api/photos/people?includeHidden=1&limit=100&page=$nextPage&includeThumbnails=0")
            }
            // The new page is appended, then distinctBy keeps the first row for each id. A person
            // seen on two pages is therefore listed once, and the lazy list keys stay unique.
            people = (people + rows(response)).distinctBy { str(it, "id") }
            hasMore = flag(response, "hasMore")
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            loadError = exception.message ?: fc(context, "network_error")
        } finally {
            // Runs on success, failure and cancellation alike. A cancelled run does not leave the
            // spinner on, and the next run sets loading again.
            loading = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically,
        ) {
            // Disabled under the same condition BackHandler checks, so neither way out works while
            // a merge error is unread.
            OutlinedButton(dismiss, Modifier.testTag("photos:organize-back"), enabled = mergeError == null) { Text(fc("back")) }
            FaceSizeControl()
        }
        Text(
            fc("photos_organize_people"),
            Modifier.padding(horizontal = 16.dp),
            style = FcType.title,
        )
        // A merge that left someone behind stays on show (and holds Back) until it is read.
        mergeError?.let { message ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(message, Modifier.weight(1f).testTag("photos:merge-error"), color = P.danger, style = FcType.body)
                TextButton({ mergeError = null }) { Text(fc("close")) }
            }
        }
        LazyColumn(
            contentPadding = PaddingValues(
                start = 16.dp,
                end = 16.dp,
                top = 12.dp,
                bottom = 20.dp + LocalBottomChromeInset.current,
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keyed by person id, which relies on the de-duplication done when each page is
            // appended.
            items(people.size, key = { str(people[it], "id") }) { index ->
                val person = people[index]
                val personId = str(person, "id")
                Surface(
                    color = P.panel,
                    shape = RadiusXLg,
                    border = BorderStroke(1.dp, P.hairline),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("photos:organize-person:$personId"),
                ) {
                    Row(
                        Modifier.padding(12.dp),
                        Arrangement.spacedBy(12.dp),
                        Alignment.CenterVertically,
                    ) {
                        PersonPortrait(
                            vm,
                            person,
                            Modifier.size(faceSize),
                            str(person, "name"),
                        )
                        Box(Modifier.weight(1f)) {
                            // Semantics are cleared because the portrait already carries the name
                            // as its content description, so screen readers announce it once.
                            Text(
                                str(person, "name"),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = FcType.body,
                                color = P.textSecondary,
                                modifier = Modifier.clearAndSetSemantics { },
                            )
                        }
                        OutlinedButton(
                            onClick = { pendingPerson = personId to str(person, "name") },
                            modifier = Modifier.testTag("photos:organize-edit:$personId"),
                            enabled = mergeError == null,
                        ) { Text(fc("edit")) }
                    }
                }
            }
            // The when takes the first match. Loading on an empty list shows text, then an error,
            // then Load more while hasMore is set, then plain loading, then the empty state. For
            // example, while page 2 loads with hasMore still true, the footer is a disabled Load
            // more button, not loading text.
            item {
                Box(Modifier.fillMaxWidth()) {
                    when {
                        loading && people.isEmpty() -> Text(
                            fc("loading"),
                            Modifier.align(Alignment.Center).padding(24.dp),
                            style = FcType.body,
                            color = P.muted,
                        )
                        // Retry empties the list and bumps pageKey, so page 1 is fetched again
                        // even when nextPage was already 1.
                        loadError != null -> ErrorPanel(loadError!!, onRetry = { loadError = null; people = emptyList(); nextPage = 1; pageKey += 1 }, Modifier.align(Alignment.Center).padding(24.dp))
                        // Raising nextPage restarts the effect for the next page. The button stays
                        // disabled while a page is loading, so one tap cannot request two pages.
                        hasMore -> UiButton(fc("load_more"), onClick = { nextPage += 1 }, enabled = !loading, modifier = Modifier.align(Alignment.Center))
                        loading -> Text(
                            fc("loading"),
                            Modifier.align(Alignment.Center).padding(24.dp),
                            style = FcType.body,
                            color = P.muted,
                        )
                        people.isEmpty() -> EmptyState(
                            fc("photos_no_people"),
                            Modifier.align(Alignment.Center).padding(24.dp),
                        )
                    }
                }
            }
        }
    }
    // Edit opens the merge into that person; the list reloads from page 1 after it.
    pendingPerson?.let { (id, _) ->
        people.firstOrNull { str(it, "id") == id }?.let { keeper ->
            MergePhotoPeople(vm, keeper, people.filter { str(it, "id") != id }, { pendingPerson = null }) { partial ->
                pendingPerson = null
                // A partial merge sets a message that locks Back until it is closed. A full
                // success clears any earlier message.
                mergeError = if (partial) fc(context, "photos_merge_partial") else null
                // The list is emptied before the reload, because appending to the old rows would
                // keep people the merge removed.
                people = emptyList(); nextPage = 1; pageKey += 1
                changed()
            }
        }
    }
}

/**
 * Shows the person's timeline in a grid. Tapping a photo opens a confirm dialog with its preview,
 * and saving POSTs that photo's id as the person's main photo.
 */
@Composable
internal fun ChoosePersonMainPhoto(
    vm: AppViewModel,
    personId: String,
    columns: Int,
    saved: () -> Unit,
    dismiss: () -> Unit,
) {
    var candidate by remember { mutableStateOf<JsonElement?>(null) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Back closes the open dialog first and leaves the screen second, and does nothing while a
    // save is running.
    BackHandler {
        if (!saving) {
            if (candidate != null) candidate = null else dismiss()
        }
    }
    Column(Modifier.fillMaxSize()) {
        TextButton(dismiss) { Text(fc("back")) }
        Text(fc("photos_choose_main_photo"), Modifier.padding(horizontal = 16.dp), style = FcType.title)
        Text(
            fc("photos_choose_main_photo_help"),
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = FcType.body,
        )
        // Opening a photo makes it the candidate and clears any error from an earlier attempt.
        // Selection changes are ignored.
        PhotoAssetGrid(
            model = vm,
            path = "/api/photos/timeline?person=${enc(personId)}",
            columns = columns,
            onOpen = { candidate = it; error = null },
            onSelectionChange = {},
        )
    }
    candidate?.let { item ->
        var loaded by remember(item) { mutableStateOf(false) }
        // The text is read here in composition and captured, so the semantics block below can use
        // it.
        val loadedDescription = fc("photos_main_photo_preview_loaded")
        AlertDialog(
            onDismissRequest = { if (!saving) candidate = null },
            title = { Text(str(item, "name")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AsyncImage(
                        model = mediaUrl(vm.service, photoMediaPath(item, "preview")),
                        contentDescription = str(item, "name"),
                        contentScale = ContentScale.Fit,
                        onSuccess = { loaded = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 300.dp)
                            .testTag("photos:main-photo-preview")
                            .semantics(mergeDescendants = false) {
                                // The state description appears only after the image reports
                                // success, so tests and accessibility services can tell when the
                                // preview has actually arrived.
                                if (loaded) stateDescription = loadedDescription
                            },
                    )
                    error?.let { Text(it, color = P.danger) }
                }
            },
            confirmButton = {
                UiButton(
                    fc("photos_save_main_photo"),
                    enabled = !saving,
                    modifier = Modifier.testTag("photos:save-main-photo"),
                    onClick = {
                        saving = true
                        error = null
                        scope.launch {
                            try {
                                offMain {
                                    vm.service.requestJson("POST", "/api/photos/people/${enc(personId)}/photo", buildJsonObject { put("photoId", str(item, "id")) })
                                }
                                // saving is cleared before saved() runs, so the dialog is usable
                                // again if the caller keeps it on screen.
                                saving = false
                                saved()
                            } catch (exception: CancellationException) {
                                throw exception
                            } catch (exception: Exception) {
                                saving = false
                                // Falls back to the localized network error when the exception has
                                // no message.
                                error = exception.message ?: fc(context, "network_error")
                            }
                        }
                    },
                )
            },
            dismissButton = {
                TextButton({ candidate = null }, enabled = !saving) { Text(fc("cancel")) }
            },
        )
    }
}

/**
 * Turns one pinch gesture into at most one step through photoLayouts and saves the new layout in
 * the shared style.
 */
@Composable
internal fun Modifier.photoGridPinch(): Modifier {
    val style = LocalFamStyle.current
    val saveStyle = LocalSaveFamStyle.current
    val latestStyle = rememberUpdatedState(style)
    val latestSaveStyle = rememberUpdatedState(saveStyle)
    // The rememberUpdatedState holders are stable objects, so this handler is built once. Even so,
    // it always reads the current style and save function, and pointerInput(Unit) never restarts
    // the gesture loop.
    val handler = remember(latestStyle, latestSaveStyle) {
        PointerInputEventHandler {
            awaitEachGesture {
                // Collect the zoom of one gesture, then step the photo layout once.
                awaitFirstDown(requireUnconsumed = false)
                var zoom = 1f
                do {
                    val event = awaitPointerEvent()
                    // Zoom factors are multiplied until no pointer is pressed. For example, three
                    // frames of 1.1 give 1.331.
                    zoom *= event.calculateZoom()
                } while (event.changes.any { it.pressed })
                // indexOf returns -1 when the saved layout is not in photoLayouts, and then the
                // gesture changes nothing.
                val current = photoLayouts.indexOf(latestStyle.value.photoLayout)
                if (current >= 0) {
                    val next = when {
                        // Above 1.25 moves up one index, stopping at the last layout; below 0.8
                        // moves down one, stopping at 0. The 1.331 example therefore goes from
                        // index 1 to 2, and anything from 0.8 to 1.25 keeps the current layout.
                        zoom > 1.25f -> (current + 1).coerceAtMost(photoLayouts.lastIndex)
                        zoom < 0.8f -> (current - 1).coerceAtLeast(0)
                        else -> current
                    }
                    if (next != current) {
                        // The style is saved only when the index actually changed, so a pinch at
                        // either end of the list writes nothing.
                        latestSaveStyle.value(latestStyle.value.copy(photoLayout = photoLayouts[next]))
                    }
                }
            }
        }
    }
    return pointerInput(Unit, handler)
}

/**
 * The button shows the current face size, and each menu entry writes its list index into
 * style.faceSize. OrganizePhotoPeople then maps that index to a dp size.
 */
@Composable
private fun FaceSizeControl() {
    val style = LocalFamStyle.current
    val saveStyle = LocalSaveFamStyle.current
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton({ expanded = true }, Modifier.testTag("photos:face-size")) {
            // Looks up the label by the stored index, so faceSize must be a valid index into
            // thumbnailSizeLabels.
            Text("${fc("photos_face_size")} · ${fc(thumbnailSizeLabels[style.faceSize])}")
        }
        DropdownMenu(expanded, { expanded = false }) {
            thumbnailSizeLabels.forEachIndexed { index, label ->
                DropdownMenuItem(
                    text = { Text(fc(label)) },
                    onClick = { expanded = false; saveStyle(style.copy(faceSize = index)) },
                )
            }
        }
    }
}

/**
 * Lists the people found in one photo. Each row's button saves this photo as that person's main
 * photo, then reports a notice and closes.
 */
@Composable
internal fun SetMainPhotoFromViewer(
    vm: AppViewModel,
    item: JsonElement,
    dismiss: () -> Unit,
    notice: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val id = str(item, "id")
    var retry by remember { mutableIntStateOf(0) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the photo id paired with retry, so raising retry fetches the list again.
    val people = remote(id to retry) {
        vm.service.requestJson("GET", "/api/photos/assets/${enc(id)}/people")
    }
    AlertDialog(
        onDismissRequest = { if (!saving) dismiss() },
        title = { Text(fc("photos_set_main_photo")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when {
                    // Shows a spinner or the error together with a retry action until the people
                    // list has loaded.
                    people.loading || people.error != null -> BusyOrError(people, retry = { retry += 1 })
                    rows(people.value).isEmpty() -> Text(fc("photos_main_photo_no_people"))
                    else -> {
                        val facePeople = rows(people.value)
                        LazyColumn(Modifier.heightIn(max = 280.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(facePeople.size, key = { str(facePeople[it], "id") }) { index ->
                                val person = facePeople[index]
                                val personId = str(person, "id")
                                Surface(
                                    color = P.panel,
                                    shape = RadiusXLg,
                                    border = BorderStroke(1.dp, P.hairline),
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Row(
                                        Modifier.padding(10.dp),
                                        Arrangement.spacedBy(10.dp),
                                        Alignment.CenterVertically,
                                    ) {
                                        PersonPortrait(
                                            vm,
                                            person,
                                            Modifier.size(42.dp),
                                            str(person, "name"),
                                        )
                                        Text(
                                            str(person, "name"),
                                            Modifier.weight(1f),
                                            maxLines = 2,
                                            style = FcType.body,
                                            color = P.textSecondary,
                                        )
                                        UiButton(
                                            fc("photos_save_this_main_photo"),
                                            enabled = !saving,
                                            modifier = Modifier.testTag("photos:viewer-main-photo-save:$personId"),
                                            onClick = {
                                                saving = true
                                                error = null
                                                scope.launch {
                                                    try {
                                                        offMain {
                                                            vm.service.requestJson(
                                                                "POST",
                                                                "/api/photos/people/${enc(personId)}/photo",
                                                                buildJsonObject { put("photoId", id) },
                                                            )
                                                        }
                                                        saving = false
                                                        // The notice is sent before dismiss, so the message
                                                        // is delivered while the dialog is still in
                                                        // composition.
                                                        notice(fc(context, "photos_main_photo_saved"))
                                                        dismiss()
                                                    } catch (exception: CancellationException) {
                                                        throw exception
                                                    } catch (exception: Exception) {
                                                        saving = false
                                                        error = exception.message ?: fc(context, "network_error")
                                                    }
                                                }
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // One error line sits below the whole list, shared by all rows, and each new save
                // attempt clears it.
                error?.let { Text(it, color = P.danger) }
            }
        },
        confirmButton = {
            OutlinedButton(onClick = dismiss, enabled = !saving) { Text(fc("cancel")) }
        },
    )
}
