package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun FamAdmin(
    vm: AppViewModel,
    notice: (String) -> Unit,
    initialPage: String = "overview",
    onBack: (() -> Unit)? = null,
    onDestination: ((Destination) -> Unit)? = null,
) {
    // Keyed on initialPage, so a new entry page resets both the page and its history instead of
    // keeping the old saved state.
    var page by rememberSaveable(initialPage) { mutableStateOf(initialPage) }
    var history by rememberSaveable(initialPage) { mutableStateOf<List<String>>(emptyList()) }
    val canGoBack = page != "overview"
    // Pops the local page history first, then leaves through onBack when opened on a
    // non-overview page, otherwise returns to the overview.
    val back: () -> Unit = {
        when {
            history.isNotEmpty() -> { page = history.last(); history = history.dropLast(1) }
            initialPage != "overview" && onBack != null -> onBack()
            else -> page = "overview"
        }
    }
    // Reopening the current page is ignored, so history never gets the same page twice in a row.
    val open = { target: String ->
        if (target != page) { history = history + page; page = target }
    }
    // Disabled on the overview so system back falls through to the enclosing handler.
    BackHandler(enabled = canGoBack) { back() }
    // Only lower-level pages get the generic back row.
    val showBack = when {
        page == "overview" -> false
        page == "sources" -> false
        page.startsWith("queue:") -> false
        else -> true
    }
    // A page opened from Issues goes back to Issues; with no local history and a
    // non-overview entry page the label points home, otherwise back to the admin page.
    val parentTitle = when {
        history.lastOrNull() == "issues" -> fc("issues_back")
        history.isEmpty() && initialPage != "overview" && onBack != null -> fc("issues_home")
        else -> fc("admin_back")
    }
    Column(Modifier.fillMaxSize()) {
        if (showBack) TextButton(
            onClick = back,
            modifier = Modifier.testTag("admin:back"),
        ) { Text("← $parentTitle") }
        when {
            page == "sources" -> FamSources(vm, back, parentLabel = parentTitle)
            // Splits as queue:<kind>:<id>, so "queue:tv" gives kind "tv" and a null id;
            // missing parts become null rather than failing.
            page.startsWith("queue:") -> page.split(':').let { FamSources(
                vm, back, parentLabel = parentTitle,
                queueKind = it.getOrNull(1), queueId = it.getOrNull(2),
            ) }
            // A non-numeric id becomes a null personId. Back here jumps straight to people without
            // touching history.
            page.startsWith("person:") -> FamPeople(
                vm, notice,
                openUser = page.removePrefix("person:").toLongOrNull(),
                onBack = { page = "people" },
            )
            page == "storage" -> FamAdminStorage(vm, notice, onDestination = onDestination)
            page == "summary" -> FamServerReport(vm, page, open, onDestination)
            page == "issues" -> ServerIssues(vm, open)
            page == "people" -> FamPeople(vm, notice)
            page == "video_access" -> FamJellyfinAccess(vm, notice)
            page == "requests" -> FamRequests(vm, notice)
            page == "updates" -> FamFixPage(vm, open, focusAdmin = true)
            page == "fix" -> FamFixPage(vm, open)
            page == "cleanup" -> FamCleanupPage(vm, notice)
            // The control page shows the report for "updates", not its own page name.
            page == "control" -> FamServerReport(vm, "updates", open)
            page == "media_management" -> FamMediaManagement(vm, notice)
            page == "downloads" -> FamAddMedia(vm, isParentOrAdmin = true, notice = notice)
            // The members' storage requests, as the admin reviews them.
            page == "storage_requests" -> FamStorage(vm, notice, admin = true)
            // Both spellings lead to the same page.
            page == "storage-map" || page == "storage_map" -> FamStorageMapPage(vm, open)
            else -> FamServerHub(vm, open)
        }
    }
}
