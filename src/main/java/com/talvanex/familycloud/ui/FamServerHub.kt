package com.talvanex.familycloud.ui

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The admin's start page: the server at a glance from /api/admin/hub (when it was checked, drives,
 * apps, backup), then the pages that look after it. "Check again" re-reads the hub.
 */
@Composable
fun FamServerHub(vm: AppViewModel, open: (String) -> Unit) {
    val context = LocalContext.current
    val revision = remember { mutableIntStateOf(0) }
    val hub = remote(revision.intValue) { vm.service.requestJson("GET", "/api/admin/hub") }
    val status = remote(revision.intValue) { vm.service.requestJson("GET", "/api/admin/status") }
    // The storage card draws the map's own treemap; a tap opens the map.
    val map = remote(revision.intValue) { vm.service.requestJson("GET", "/api/admin/storage-map") }
    LazyColumn(
        Modifier.fillMaxSize().testTag("hub:screen"),
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 20.dp + LocalBottomChromeInset.current),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { FamServerHubHeader(hub.value, revision).invoke(this) }
        // The figures fill in as the hub loads; only a failure takes their place.
        if (hub.error != null) item { BusyOrErrorItem(hub, revision)(this) }
        else item { with(ServerHubRowItem(hub.value, open)) { Content() } }
        item { with(ServerHubHubMoreKicker) { invoke() } }
        item { PeopleItem(status, context, open) }
        // The issue count comes from the status report; until it loads the title stands alone.
        item {
            val count = num(obj(status.value)["issueStatus"] ?: kotlinx.serialization.json.JsonNull, "count").toInt()
            AdminDestination(fc("issues_title"), if (count > 0) fc("hub_needs_many").fill("n" to count) else fc("hub_problems_none"), "admin:issues") { open("issues") }
        }
        item { AdminDestination(fc("control_title"), fc("hub_tile_updates"), "admin:control") { open("control") } }
        // The media side: titles to add, the family's requests, what is tracked, and the sources.
        item { FamAdminAddMediaItem(open) }
        item { FamAdminRequestsItem(status, context, open) }
        item { FamAdminMediaManagementItem(open) }
        item { FamAdminSourcesItem(open) }
        item { VideoAccessItem(open) }
        item { AdminDestination(fc("cleanup_title"), fc("cleanup_intro"), "admin:cleanup") { open("cleanup") } }
        item { StorageItem(hub.value, open, map, vm).invoke(this) }
        // The server at a glance (storage, requests waiting, issues, resources; details opens the
        // summary), then every admin page by name.
        if (status.error == null) item { ServerSummaryItem(vm, status, open, revision) }
        item { ServerHubFrostItem(open).invoke(this) }
        // The server's latest events (sign-ins, control jobs, requests), newest first, below the
        // pages, so that nothing above moves as they load.
        item { Kicker(fc("hub_activity"), modifier = Modifier.padding(start = 4.dp, top = 8.dp)) }
        item { ActivitySection(rows(hub.value, "activity"))(this) }
    }
}

/**
 * Tappable admin row. The Surface stays transparent so raisedSurface draws the visible background.
 * The arrow icon has no description because the title already labels the row.
 */
@Composable
internal fun AdminDestination(title: String, detail: String, tag: String, onClick: () -> Unit) { val shape = MaterialTheme.shapes.large; Surface(onClick, color = Color.Transparent, shape = shape, modifier = Modifier.fillMaxWidth().raisedSurface(MaterialTheme.shapes.large).testTag(tag)) { Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) { Text(title, style = FcType.item); Text(detail, color = p.textSecondary, style = FcType.meta) }; Icon(FcIcons.forward, null, Modifier.size(22.dp), p.accentOn) } } }

/** One glanceable figure of the hub: caption, value and a status line in its severity colour. */
@Composable
internal fun StatChip(modifier: Modifier, caption: String, value: String, status: String, color: Color, testTag: String, onClick: () -> Unit) =
    Surface(onClick, modifier.raisedSurface(MaterialTheme.shapes.large).testTag(testTag), color = Color.Transparent, shape = MaterialTheme.shapes.large) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Kicker(caption)
            Text(value, style = FcType.item, color = p.text)
            Text(status, style = FcType.meta, color = color)
        }
    }

/** A past moment in epoch ms as "5 minutes ago"; 0 (never) shows "–". */
internal fun ago(ms: Double): String =
    if (ms <= 0) "–" else DateUtils.getRelativeTimeSpanString(ms.toLong(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
