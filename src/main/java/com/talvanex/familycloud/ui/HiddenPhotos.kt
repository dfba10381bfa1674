/*
 * Compose screens for a password-protected set of hidden photos. There is an unlock form that
 * sends the password to the view model, and a grid of hidden assets with multi-select and a
 * restore action. A confirmation dialog moves ids into or out of hidden storage, and a viewer
 * overflow menu opens that dialog for a single photo. Both the library and the menu go through
 * PhotoHiddenMoveDialog, which reports success by calling moved, then dismiss, then notice. The
 * grid receives vm.photoRevision as its refresh value.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

@Composable
fun HiddenPhotoUnlock(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var unlocking by remember { mutableStateOf(false) }
    // The guard blocks a second submit while one is running and blocks an empty password. The
    // field is copied to submitted and cleared before the call, so the typed password does not
    // stay in UI state. The unlocking flag disables both the field and the button until the call
    // finishes.
    fun unlock() {
        if (unlocking || password.isEmpty()) return
        val submitted = password
        password = ""
        error = null
        unlocking = true
        // Cancellation is rethrown so the coroutine stops properly when this composable leaves the
        // screen. Any other failure shows its message, or the network_error text if there is none.
        // The finally block re-enables the form on both success and failure.
        scope.launch {
            try {
                vm.unlockHiddenPhotos(submitted)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                error = e.message ?: fc(context, "network_error")
            } finally {
                unlocking = false
            }
        }
    }
    Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(fc("photos_hidden_unlock_help"), style = FcType.body)
        // onValueChange rejects any edit that would make the text longer than 128 characters. For
        // example, a paste that would produce 130 characters leaves the field unchanged rather
        // than cutting it to 128.
        OutlinedTextField(
            value = password,
            onValueChange = { if (it.length <= 128) password = it },
            label = { Text(fc("hidden_password")) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { unlock() }),
            enabled = !unlocking,
            modifier = Modifier.fillMaxWidth().testTag("photos:hidden-password"),
        )
        Button(onClick = ::unlock, enabled = password.isNotEmpty() && !unlocking, modifier = Modifier.testTag("photos:unlock-hidden")) {
            Text(fc(if (unlocking) "photos_hidden_unlocking" else "photos_hidden_unlock"))
        }
        // A polite live region makes screen readers announce the error when it appears, without
        // interrupting other speech.
        error?.let { Text(it, color = p.danger, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
    }
}

@Composable
fun HiddenPhotoLibrary(
    vm: AppViewModel, view: (JsonElement) -> Unit, notice: (String) -> Unit,
    onCollection: (List<JsonElement>) -> Unit
) {
    val context = LocalContext.current
    val revision by vm.photoRevision.collectAsState()
    // The selection and restoreOpen are kept with plain remember, so both are lost when the
    // configuration changes.
    var selected by remember { mutableStateOf(setOf<String>()) }
    var restoreOpen by remember { mutableStateOf(false) }
    // Back only clears the selection while something is selected. Otherwise the back press goes to
    // the next handler.
    BackHandler(selected.isNotEmpty()) { selected = emptySet() }

    Column(Modifier.fillMaxSize().testTag("photos:hidden-library")) {
        if (selected.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    context.getString(R.string.fa_photos_selected_count, selected.size),
                    Modifier.weight(1f),
                    style = FcType.title
                )
                TextButton(
                    { restoreOpen = true },
                    Modifier.testTag("photos:restore-hidden")
                ) { Text(fc("photos_restore_hidden")) }
            }
        }
        // onToggle flips one id in the set. Tapping "a" while {a, b} is selected leaves {b}, and
        // tapping "c" gives {a, b, c}.
        PhotoAssetGrid(
            vm = vm,
            source = "/api/photos/hidden",
            refresh = revision,
            selected = selected,
            onToggle = { id -> selected = if (id in selected) selected - id else selected + id },
            view = view,
            onCollection,
            empty = "photos_hidden_empty"
        )
    }
    // The extra isNotEmpty check stops the dialog from opening with no ids. This can happen when
    // moved empties the selection before dismiss clears restoreOpen.
    if (restoreOpen && selected.isNotEmpty()) {
        // moved subtracts only the restored ids. After restoring the whole selection, the set
        // becomes empty, which also hides the selection bar and this dialog.
        PhotoHiddenMoveDialog(
            vm = vm,
            ids = selected,
            restore = true,
            notice = notice,
            dismiss = { restoreOpen = false },
            moved = { moved -> selected = selected - moved }
        )
    }
}

@Composable
fun PhotoHiddenMoveDialog(
    vm: AppViewModel,
    ids: Set<String>,
    restore: Boolean,
    notice: (String) -> Unit,
    dismiss: () -> Unit,
    moved: (Set<String>) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val title = if (restore) "photos_restore_hidden" else "photos_move_hidden"
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Dismiss requests are ignored while a move is in progress, so the dialog cannot close partway
    // through a request.
    AlertDialog(
        onDismissRequest = { if (!working) dismiss() },
        confirmButton = {
            TextButton({
                // This early return catches repeated taps that arrive before recomposition
                // disables the button.
                if (working) return@TextButton
                working = true
                error = null
                scope.launch {
                    try {
                        // The steps run in this order only after the view model call succeeds:
                        // moved, then dismiss, then notice. notice receives ids.size as the format
                        // argument. On failure none of these run, and the dialog stays open
                        // showing the error.
                        if (restore) vm.restoreHiddenPhotos(ids) else vm.moveIntoHiddenPhotos(ids)
                        moved(ids)
                        dismiss()
                        notice(String.format(
                            fc(context, if (restore) "photos_restored_hidden" else "photos_moved_hidden"),
                            ids.size))
                    } catch (c: CancellationException) {
                        throw c
                    } catch (e: Exception) {
                        error = e.message ?: context.getString(R.string.fa_network_error)
                    } finally { working = false }
                }
            }, enabled = !working) { Text(fc(title)) }
        },
        dismissButton = { TextButton(dismiss, enabled = !working) { Text(fc("cancel")) } },
        title = { Text(fc(title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(fc(if (restore) "photos_restore_hidden_help" else "photos_move_hidden_help"))
                // The count line appears only for multi-photo moves. A single photo shows just the
                // help text.
                if (ids.size > 1) Text(context.getString(R.string.fa_photos_selected_count, ids.size))
                error?.let { Text(it, color = p.danger) }
            }
        }
    )
}

@Composable
fun PhotoViewerMenu(
    vm: AppViewModel,
    item: JsonElement,
    notice: (String) -> Unit,
    close: () -> Unit,
    enabled: Boolean,
    menuContent: @Composable (dismiss: () -> Unit) -> Unit = {}
) {
    // The hiddenPhoto flag chooses the direction: true offers restore, false offers moving into
    // hidden storage.
    val id = str(item, "id")
    val hidden = flag(item, "hiddenPhoto")
    // Both pieces of state are keyed on id, so switching the viewer to another photo resets the
    // menu and the dialog state.
    var expanded by remember(id) { mutableStateOf(false) }
    var moveOpen by rememberSaveable(id) { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton({ expanded = true }, Modifier.testTag("photo:more")) {
            Icon(FcIcons.more, null, tint = Color.White)
        }
        DropdownMenu(expanded, { expanded = false }) {
            // The caller's menu items are drawn first. Each one gets a callback that collapses
            // this menu.
            menuContent { expanded = false }
            DropdownMenuItem(
                text = { Text(fc(if (hidden) "photos_restore_hidden" else "photos_move_hidden")) },
                onClick = { expanded = false; moveOpen = true },
                enabled = enabled,
                leadingIcon = { Icon(if (hidden) Icons.Default.Visibility else Icons.Default.VisibilityOff, null) }
            )
        }
    }
    // A single-id set is passed, and hidden serves as the restore flag. On success the viewer
    // closes through the moved callback, and then dismiss clears moveOpen.
    if (moveOpen) PhotoHiddenMoveDialog(vm, setOf(id), hidden, notice, { moveOpen = false }) { close() }
}
