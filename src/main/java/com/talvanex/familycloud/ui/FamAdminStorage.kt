package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

/**
 * The admin's storage page: the server's volumes and each member's space from /api/admin/status
 * (AdminStorageExplorer), and the members' storage requests. A member opens their own page.
 */
@Composable
fun FamAdminStorage(vm: AppViewModel, notice: (String) -> Unit, onDestination: ((Destination) -> Unit)? = null) {
    val revision = remember { mutableIntStateOf(0) }
    val page = rememberSaveable { mutableStateOf("") }
    val person = rememberSaveable { mutableStateOf(0L) }
    val status = remote(revision.intValue) { vm.service.requestJson("GET", "/api/admin/status") }
    if (page.value == "requests") { FamStorage(vm, notice, admin = true); return }
    if (person.value > 0) { FamPeople(vm, notice, openUser = person.value, onBack = { person.value = 0L }); return }
    LazyColumn(
        Modifier.fillMaxSize().testTag("admin:storage-page"),
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 20.dp + LocalBottomChromeInset.current),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { FamAdminStorageHeadingItem(revision) }
        if (status.loading || status.error != null) item { FamAdminStorageStatusItem(status, revision) }
        else item { FamAdminStorageExplorerItem(vm, status, onDestination ?: {}, person) }
        item { FamAdminStorageRequestsItem(page) }
    }
}

/**
 * The server's storage as the status report measures it: each volume's use, the breakdown by kind
 * and each member's space, as [selected] asks for (the summary's keys: disk, breakdown, people).
 * [compact] leaves out the breakdown and the members; a member's row hands its id to [onHistory].
 */
@Composable
fun AdminStorageExplorer(
    vm: AppViewModel,
    data: JsonElement,
    enabled: Boolean = true,
    browse: ((Destination) -> Unit)? = null,
    onHistory: (Long) -> Unit,
    selected: List<String> = HOME_STATS,
    compact: Boolean = false,
) {
    val context = LocalContext.current
    val summary = obj(data)["summary"] ?: data
    // Without measured volumes the report's own totals stand for the one volume.
    val volumes = rows(summary, "volumes").ifEmpty { listOf(data) }
    Column(Modifier.fillMaxWidth().testTag("storage:explorer"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if ("disk" in selected || "breakdown" in selected) volumes.forEachIndexed { index, volume ->
            VolumeUsage(vm, volume, primary = index == 0, enabled && browse != null, !compact) { browse?.invoke(Destination.FILES) }
            if (!compact && "breakdown" in selected) StorageBreakdown(vm, volume)
        }
        if (!compact && "people" in selected) {
            Text(fc("summary_member_space"), style = FcType.item)
            for (member in rows(data, "members")) {
                val id = num(member, "id").toLong()
                Surface(
                    onClick = { onHistory(id) },
                    modifier = Modifier.fillMaxWidth().testTag("storage:member:$id"),
                    enabled = enabled,
                    shape = RoundedCornerShape(14.dp),
                    color = p.panel2,
                ) { MemberCardContent(member, context, vm) }
            }
        }
        if (browse != null) TextButton({ browse(Destination.FILES) }, Modifier.testTag("storage:browse"), enabled = enabled) {
            Text(fc("storage_hierarchy_browse"))
        }
    }
}
