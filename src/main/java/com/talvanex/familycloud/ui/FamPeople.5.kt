package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

// This excerpt holds the state readers, state writers and the action launcher
// for the people screen: it reads and sets the shared UI state, handles going
// back from the detail view, and runs the network action in a coroutine.
// Used here, declared at the end of this file:
//   fun setRevision(state: MutableIntState, value: Int)
//   fun setSelected(state: MutableState<Long?>, value: Long?)
//   fun setInviteName(state: MutableState<String>, value: String)
//   fun setInviteAccess(state: MutableState<List<String>>, value: List<String>)
//   fun setIssued(state: MutableState<JsonElement?>, value: JsonElement?)
//   fun setError(state: MutableState<String?>, value: String?)
//   fun setReview(state: MutableState<JsonElement?>, value: JsonElement?)
//   fun setDeleteName(state: MutableState<String>, value: String)
internal fun revisionOf(state: MutableIntState): Int = state.intValue

private fun selectedOf(state: MutableState<Long?>): Long? = state.value

private fun pathOf(state: MutableState<String>): String = state.value

private fun textOf(state: MutableState<String>): String = state.value

/// Read or set the showing-invite-form flag.
private fun invitingOf(state: MutableState<Boolean>): Boolean = state.value

private fun setInviting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/// Read the invite-name draft.
private fun nameOf(state: MutableState<String>): String = state.value

private fun inviteAccessOf(state: MutableState<List<String>>): List<String> = state.value

private fun issuedOf(state: MutableState<JsonElement?>): JsonElement? = state.value

/// Read or set the flag that is held while an action runs.
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun messageOf(state: MutableState<String?>): String? = state.value

private fun reviewPairOf(state: MutableState<Pair<String, JsonElement>?>): Pair<String, JsonElement>? = state.value

/// The currently-held deletion review, if any.
private fun reviewOf(state: MutableState<JsonElement?>): JsonElement? = state.value

/// Read the delete-confirmation name draft.
private fun deleteNameOf(state: MutableState<String>): String = state.value

/// Leave the detail view and discard any per-member transient state,
/// unless an action is still running.
private fun back(
    closeDetail: (() -> Unit)?, busy: MutableState<Boolean>, error: MutableState<String?>,
    review: MutableState<JsonElement?>, issued: MutableState<JsonElement?>, inviting: MutableState<Boolean>,
    selected: MutableState<Long?>,
) {
    // While a request is running the press is ignored, and the error, review, invite form and
    // selection all stay as they are.
    if (!isBusy(busy)) {
        setError(error, null)
        setReview(review, null)
        setIssued(issued, null)
        setInviting(inviting, false)
        setSelected(selected, null)
        closeDetail?.invoke()
    }
}

/// Run a request off the main thread and apply its result to the screen
/// state. A failure is shown as the error message; a failed disable, enable
/// or delete still bumps the revision so the list reloads.
internal fun action(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    closeDetail: (() -> Unit)?,
    notice: (String) -> Unit,
    context: Context,
    model: AppViewModel,
    review: MutableState<JsonElement?>,
    deleteName: MutableState<String>,
    issued: MutableState<JsonElement?>,
    inviting: MutableState<Boolean>,
    inviteName: MutableState<String>,
    inviteAccess: MutableState<List<String>>,
    selected: MutableState<Long?>,
    revision: MutableIntState,
    path: String,
    body: JsonElement?,
    link: Boolean = false,
    deleting: Boolean = false,
    method: String = "POST",
) {
    // Busy is set before the coroutine starts so that a second tap, or back, sees it at once.
    setBusy(busy, true)
    // The last error is cleared so an earlier failure does not stay shown over this attempt.
    setError(error, null)
    // Main.immediate runs up to the first suspension without waiting for a dispatch, and the state
    // writes after withContext happen on the main thread.
    scope.launch(Dispatchers.Main.immediate) {
        try {
            // getOrThrow turns a failed Result into an exception, so every failure goes to the
            // catch below.
            val result = offMain { model.service.requestJson(method, path, body) }
            focus.clearFocus()
            keyboard?.hide()
            // A review only stores the returned data for confirmation and resets the typed name.
            // It does not bump the revision, since nothing changed yet.
            if (path.endsWith("delete-review")) {
                setReview(review, result)
                setDeleteName(deleteName, "")
            } else {
                if (link) {
                    setIssued(issued, result)
                    setInviting(inviting, false)
                    setInviteName(inviteName, "")
                    setInviteAccess(inviteAccess, emptyList())
                }
                if (deleting) {
                    // Selection and review are cleared before the detail is closed, so the closed
                    // view holds no deleted member.
                    setSelected(selected, null)
                    setReview(review, null)
                    closeDetail?.invoke()
                }
                setRevision(revision, revisionOf(revision) + 1)
                if (deleting) notice(fc(context, "people_delete_success"))
            }
        } catch (e: Exception) {
            // The fallback text is used only when the exception has no message.
            setError(error, e.message ?: fc(context, "network_error"))
            // A path ending in "delete-review" does not match "/delete", so a failed review leaves
            // the revision unchanged.
            if (path.endsWith("/disable") || path.endsWith("/enable") || path.endsWith("/delete")) {
                setRevision(revision, revisionOf(revision) + 1)
            }
        } finally {
            // This runs on success, failure and cancellation alike, so busy never stays set.
            setBusy(busy, false)
        }
    }
}

// The state writers the people screen's pieces share (FamPeople.5 reads them back).
internal fun setRevision(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setSelected(state: MutableState<Long?>, value: Long?) { state.value = value }
internal fun setInviteName(state: MutableState<String>, value: String) { state.value = value }
internal fun setInviteAccess(state: MutableState<List<String>>, value: List<String>) { state.value = value }
internal fun setIssued(state: MutableState<JsonElement?>, value: JsonElement?) { state.value = value }
internal fun setError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setReview(state: MutableState<JsonElement?>, value: JsonElement?) { state.value = value }
internal fun setDeleteName(state: MutableState<String>, value: String) { state.value = value }
