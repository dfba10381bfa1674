/*
 * The photos screen's People tab: a row of faces (a tap opens that person's photos, a long press or
 * the name renames them) and Organize, the full list with merging. A person's page shows the show
 * switch above their timeline and lets a photo of it become their main photo. Below the people,
 * the places the photos were taken in, each with the button that crops its cover.
 */
package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.talvanex.familycloud.R
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

@Composable
internal fun PhotoPeople(vm: AppViewModel, openItem: (JsonElement) -> Unit, notice: (String) -> Unit, onPhotosLoaded: (List<JsonElement>) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val revision = remember { mutableIntStateOf(0) }
    val person = rememberSaveable { mutableStateOf("") }
    val rename = remember { mutableStateOf<JsonElement?>(null) }
    val organizing = rememberSaveable { mutableStateOf(false) }
    // The people come a page of 100 at a time; the footer's load more asks for the next page, and
    // a change (revision) starts again at the first.
    val page = remember(revision.intValue) { mutableIntStateOf(1) }
    val retry = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val hasMore = remember { mutableStateOf(false) }
    val list = remember { mutableStateOf(listOf<JsonElement>()) }
    LaunchedEffect(revision.intValue, page.intValue, retry.intValue) {
        loading.value = true; loadError.value = null
        try {
            val next = offMain { vm.service.requestJson("GET", "/api/photos/people?includeHidden=1&limit=100&page=${page.intValue}&includeThumbnails=0") }
            list.value = (if (page.intValue == 1) rows(next) else list.value + rows(next)).distinctBy { str(it, "id") }
            hasMore.value = flag(next, "hasMore")
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            loadError.value = e.message ?: fc(context, "network_error")
        } finally {
            loading.value = false
        }
    }
    val people = Remote(jb("items" to JsonArray(list.value)), loading.value, loadError.value)
    val placesRevision = remember { mutableIntStateOf(0) }
    val places = remote(placesRevision.intValue) { vm.service.requestJson("GET", "/api/photos/places") }
    val cover = remember { mutableStateOf<JsonElement?>(null) }
    val current = rows(people.value).firstOrNull { str(it, "id") == person.value }
    when {
        organizing.value -> OrganizePhotoPeople(vm, { revision.intValue++ }) { organizing.value = false }
        current != null -> PersonPhotos(vm, current, people, revision, openItem, notice, onPhotosLoaded) { person.value = "" }
        else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp).testTag("photos:people")) {
            item { PhotoExploreOrganizeRow(organizing)(this) }
            item { PeopleRow(people, vm, person, rename)(this) }
            item { with(PeopleListFooter(loading, loadError, retry, hasMore, page, list)) { Content() } }
            item { Text(fc("photos_places"), Modifier.padding(top = 16.dp), style = FcType.item) }
            if (places.loading || places.error != null) item { PlacesBusyOrError(places, placesRevision)(this) }
            else if (rows(places.value).isEmpty()) item { EmptyState(fc("photos_places_empty")) }
            else items(rows(places.value), key = { str(it, "city") }) { place ->
                // A place's row: its cover, its name and count, and the button that crops the cover.
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(mediaUrl(vm.service, "/api/photos/assets/${enc(str(place, "cover"))}/thumb"), null, Modifier.size(56.dp), contentScale = ContentScale.Crop)
                    Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                        Text(str(place, "city"), style = FcType.item)
                        Text(context.getString(R.string.fa_photos_photo_count, num(place, "count").toInt()), style = FcType.meta, color = p.textSecondary)
                    }
                    TextButton({ cover.value = place }, Modifier.testTag("photos:place-cover:${str(place, "city")}")) { Text(fc("photos_frame_location")) }
                }
            }
        }
    }
    cover.value?.let { place ->
        PlaceCoverEditor(vm, str(place, "city"), jb("id" to str(place, "cover"), "name" to str(place, "city")), { cover.value = null }) {
            cover.value = null; placesRevision.intValue++; notice(fc(context, "photos_place_cover_saved"))
        }
    }
    rename.value?.let { element ->
        val name = remember(element) { mutableStateOf(str(element, "name")) }
        AlertDialog(
            onDismissRequest = { rename.value = null },
            title = { Row { PhotoExploreNameLabel(element)(this) } },
            text = { PhotoExploreNameField(name)() },
            confirmButton = { RenameButtonContent(scope, vm, element, name, notice, context, rename, revision)() },
            dismissButton = { PhotoExploreTextButton(rename)() },
        )
    }
}

/** One person: back, the main-photo picker, the show switch and the photos they are in. */
@Composable
private fun PersonPhotos(
    vm: AppViewModel, person: JsonElement, people: Remote, revision: androidx.compose.runtime.MutableIntState,
    openItem: (JsonElement) -> Unit, notice: (String) -> Unit, onPhotosLoaded: (List<JsonElement>) -> Unit, close: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val id = str(person, "id")
    val choosing = rememberSaveable { mutableStateOf(false) }
    val rowError = remember { mutableStateOf<Pair<String, String>?>(null) }
    val saving = remember { mutableStateOf<String?>(null) }
    val list = remember(people.value) { mutableStateOf(rows(people.value)) }
    val columns = photoGridColumns(LocalFamStyle.current.photoLayout)
    BackHandler { close() }
    if (choosing.value) {
        ChoosePersonMainPhoto(vm, id, columns, { choosing.value = false; revision.intValue++; notice(fc(context, "photos_main_photo_saved")) }) { choosing.value = false }
        return
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            TextButton(close, Modifier.testTag("photos:person-back")) { Text(fc("back")) }
            TextButton({ choosing.value = true }, Modifier.testTag("photos:choose-main-photo")) { Text(fc("photos_choose_main_photo")) }
        }
        val shown = list.value.firstOrNull { str(it, "id") == id } ?: person
        PersonRow(vm, shown, 56f, id, fc("photos_show_person"), str(shown, "name").ifBlank { fc("photos_unnamed") }, scope, { vm.photosChanged() }, context, rowError, saving, list)()
        PhotoAssetGrid(vm, "/api/photos/timeline?person=${enc(id)}", revision.intValue, emptySet(), null, openItem, onPhotosLoaded)
    }
}
