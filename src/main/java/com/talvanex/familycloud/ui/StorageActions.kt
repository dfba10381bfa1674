/*
 * Two full-screen dialogs for storage actions: one browses a space's folders through the files
 * list API and picks a destination through choose, the other pages through an action plan before
 * commit. Each keeps its UI state in Compose holders and passes them, with the view model and
 * callbacks, to a content builder whose returned lambda runs inside the dialog.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.serialization.json.JsonElement

@Composable
fun StorageDestination(
    vm: AppViewModel, action: String, currentSpace: String = "home", currentIndex: Int, close: () -> Unit, currentPath: String = "", choose: (String, String) -> Unit
) {
    val space = rememberSaveable { mutableStateOf(currentSpace) }
    // Browsing always starts at the root, not at currentPath, which is only forwarded to the
    // content builder.
    val path = rememberSaveable { mutableStateOf("") }
    val index = remember { mutableIntStateOf(0) }
    val needsKey = remember { mutableStateOf(false) }
    val vaultKey = remember { mutableStateOf("") }
    val name = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The query uses the current space and the encoded path; index sits in the key list beside
    // them, so changing any of the three gives a new key.
    val remote = remote(listOf(space.value, path.value, index.intValue)) { vm.service.requestJson("GET", "/api/files/list?space=${space.value}&path=${enc(path.value)}") }
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        StorageDestinationLambda(path, close, currentPath, remote, action, space, needsKey, vaultKey, index, currentIndex, choose, busy, scope, vm, name)()
    }
}

@Composable
fun StorageActionReview(
    vm: AppViewModel, jobId: String, plan: JsonElement, close: () -> Unit, commit: (Boolean) -> Unit, busy: Boolean, error: String?
) {
    val planId = plan.str("id")
    // Keyed on the plan id, so the shared flag goes back to false when a different plan is shown.
    val shared = rememberSaveable(planId) { mutableStateOf(false) }
    val offset = remember { mutableIntStateOf(0) }
    val files = remember { mutableStateOf(plan.rows()) }
    val context = LocalContext.current
    val remote = remote(offset.intValue, plan) {
        // Offset 0 reuses the given plan as the first page; any other offset fetches that page of
        // the review.
        if (offset.intValue == 0) plan else vm.service.requestJson("GET", "/api/storage/inventory/$jobId/reviews/$planId?offset=${offset.intValue}")
    }
    LaunchedEffect(remote.value) {
        // Offset 0 replaces the list, and later pages are appended and deduplicated by id, keeping
        // the first copy: rows a,b plus page b,c give a,b,c.
        if (!remote.loading && remote.error == null) files.value = if (offset.intValue == 0) remote.value.rows() else (files.value + remote.value.rows()).distinctBy { it.str("id") }
    }
    val destination = plan.str("keepFolder"); val action = plan.str("action")
    // Dismissal is ignored while busy, so a running commit can't be closed mid-way.
    Dialog(onDismissRequest = { if (!busy) close() }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) { Surface(Modifier.fillMaxSize(), color = P.canvas) { 
        StorageActionReviewContent(context, plan, vm, destination, action, plan.str("toSpace") == "family", error, remote, busy, close, files, offset, shared, commit)()
    } }
}
