/*
 * Builds the screen that receives files shared from another app and uploads them into a folder the
 * user picks. invoke keeps all state as Compose state and passes it to top-level helpers:
 * loadSharedNames fills the displayed names, checkSignIn drives the sign-in gate, browseEntries
 * refills the folder listing, and uploadFiles runs from the upload button in the remembered
 * coroutine scope. The listing reloads whenever sign-in, section, path or the retry counter
 * changes. Only section, path and done are saveable, so they survive configuration changes while
 * the other values start fresh.
 */
package com.talvanex.familycloud

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.FileEntry
import com.talvanex.familycloud.ui.FcType
import com.talvanex.familycloud.ui.fc
import com.talvanex.familycloud.ui.p
import kotlinx.coroutines.launch

/**
 * Holds the shared URIs and the owning activity, which supplies strings, navigation and finishing.
 */
internal class ShareFilesContent(
    private val uris: List<Uri>,
    private val activity: ShareFilesActivity
) {
    @Composable
    operator fun invoke() {
        val names = remember { mutableStateOf(listOf<String>()) }
        val showDialog = remember { mutableStateOf(false) }
        // Names reload only when the uris list itself changes, not on other recompositions.
        LaunchedEffect(uris) { loadSharedNames(uris, activity, names) }
        // Lists every shared name; it is reachable only through the More button, which appears
        // when there are more than three names.
        if (showDialog.value) AlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = { ConfirmButton(showDialog, activity) },
            title = { DialogTitle(activity) },
            text = { DialogText(names.value) }
        )
        val signedIn = remember { mutableStateOf(false) }
        val loading = remember { mutableStateOf(false) }
        val section = rememberSaveable { mutableStateOf("home") }
        val path = rememberSaveable { mutableStateOf("") }
        val entries = remember { mutableStateOf<List<FileEntry>>(emptyList()) }
        val busy = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf<String?>(null) }
        val browsing = remember { mutableStateOf(false) }
        val done = rememberSaveable { mutableStateOf(false) }
        val taps = remember { mutableIntStateOf(0) }
        val scope = rememberCoroutineScope()
        LaunchedEffect(Unit) { checkSignIn(activity, signedIn, loading) }
        // Changing any key cancels the running browse and starts a new one; taps has no other use,
        // so bumping it re-runs the browse for the same section and path.
        LaunchedEffect(signedIn.value, section.value, path.value, taps.intValue) { browseEntries(activity, signedIn, busy, error, section, path, entries) }
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(fc(activity, "share_receive_title"), style = MaterialTheme.typography.headlineMedium)
            Text(fc(activity, "share_receive_help"))
            // The spinner shows while loading is false, and every other branch renders only once
            // it is true; after that the checks run in order: sign-in, URI validity, then done.
            if (!loading.value) CircularProgressIndicator()
            else if (!signedIn.value) {
                Text(fc(activity, "share_receive_sign_in"))
                // Opens the main activity and finishes this one; the new Intent carries none of
                // the shared URIs.
                Button(onClick = {
                    activity.startActivity(Intent(activity, MainActivity::class.java))
                    activity.finish()
                }) { SignInLabel(activity) }
            } else if (uris.isEmpty() || uris.size > 50 || uris.any { it.scheme != "content" }) {
                Text(fc(activity, "share_receive_error"))
            } else if (done.value) {
                Text(fc(activity, "share_receive_done"))
                Button(onClick = { activity.finish() }) { DoneLabel(activity) }
            } else {
                // One item uses a fixed string; two or more use the formatted count resource.
                Text(if (uris.size == 1) fc(activity, "share_receive_one") else activity.getString(R.string.fa_share_receive_count, uris.size), color = p.textSecondary, style = FcType.meta)
                // Shows at most three names inline; the full list is in the dialog.
                Text(names.value.take(3).joinToString("\n"), maxLines = 3, overflow = TextOverflow.Ellipsis, style = FcType.item)
                if (names.value.size > 3) TextButton(onClick = { showDialog.value = true }) { MoreLabel(activity) }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Switching section resets path to the root, so a path from the other section
                    // is never reused.
                    listOf("home", "family").forEach { target -> FilterChip(selected = section.value == target, onClick = { section.value = target; path.value = "" }, label = { ChipLabel(activity, target) }, enabled = !browsing.value) }
                }
                Text((if (section.value == "home") fc(activity, "file_provider_files") else fc(activity, "family")) + " / " + path.value)
                // Goes up one level: "a/b/c" becomes "a/b", and "a", which has no slash, becomes
                // the root "".
                if (path.value.isNotEmpty()) TextButton(onClick = { path.value = path.value.substringBeforeLast('/', "") }, enabled = !browsing.value) { UpLabel(activity) }
                if (busy.value || browsing.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                error.value?.let { message ->
                    Text(message)
                    // Retry only bumps taps, which restarts browseEntries at the unchanged
                    // location.
                    TextButton(onClick = { taps.intValue += 1 }, enabled = !browsing.value) { ActionLabel(activity) }
                }
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Items are keyed by name, so names within one listing must be unique or the
                    // LazyColumn throws.
                    items(entries.value, key = { it.name }) { entry -> FileItem(entry, path, browsing) }
                }
                if (browsing.value) Text(fc(activity, "share_receive_loading"))
                // browsing is set before the launch, so the chips, Up, Retry and this button
                // disable at once and a double tap cannot start a second upload; uploadFiles
                // receives browsing, done and error.
                Button(onClick = {
                    browsing.value = true
                    scope.launch { uploadFiles(activity, uris, section, path, done, error, browsing) }
                }, modifier = Modifier.fillMaxWidth(), enabled = !browsing.value && !busy.value && error.value == null) { UploadLabel(activity) }
            }
            // Cancel sits outside the branch chain, so it appears in every state, including while
            // the spinner shows.
            TextButton(onClick = { activity.cancellation.cancel(); activity.finish() }) { CancelLabel(activity) }
        }
    }
}
