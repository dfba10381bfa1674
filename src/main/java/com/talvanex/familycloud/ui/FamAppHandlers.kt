package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talvanex.familycloud.data.PlayerHub
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

// The app's shared actions behind the content's lambdas (WatchHandler, NoticeHandler*,
// NavigateHandler*, SuiteTileNavigation): play a video from where the user left it, show a notice in
// the snackbar, and move the frame to another destination.
internal object FamAppHandlers {
    fun watch(
        scope: CoroutineScope,
        model: AppViewModel,
        context: Context,
        fullPlayer: MutableState<Boolean>,
        snack: SnackbarHostState,
        item: JsonElement,
    ): Unit {
        // Cancelling the scope stops the lookup and playback start. A cancellation is rethrown
        // below, so it is not reported as an error.
        scope.launch {
            try {
                val state =
                    offMain {
                        // The saved state is read on the IO dispatcher. The rest of the block
                        // resumes on the scope's own dispatcher.
                        model.service.state()
                    }
                // Rows are matched to the item by their "id" strings. A missing row means
                // playback starts from the beginning.
                val saved =
                    state.rows().firstOrNull { row -> row.str("id") == item.str("id") }
                // Resume from the saved position unless the video was already watched.
                val shouldResume = saved != null && !(saved.flag("watched"))
                // An unseen item or one flagged "watched" starts at 0.0 seconds. Otherwise
                // playback resumes at its stored "positionSeconds".
                val position = if (shouldResume && saved != null) saved.num("positionSeconds") else 0.0
                // The full player opens only when play reports success, so a failed start
                // leaves the current screen as it is.
                if (PlayerHub.play(model.service, "video", item, positionSeconds = position)) {
                    fullPlayer.value = true
                }
            } catch (error: CancellationException) {
                // Rethrowing keeps coroutine cancellation working. Without it, the generic
                // handler below would show a notice for a normal cancel.
                throw error
            } catch (error: Exception) {
                // Errors without a message fall back to the localized "network_error" text.
                val message = error.message ?: fc(context, "network_error")
                notice(scope, snack, message)
            }
        }
    }

    fun notice(scope: CoroutineScope, snack: SnackbarHostState, message: String) {
        scope.launch { snack.showSnackbar(message) }
    }

    /**
     * Moves the frame to [target], the same steps as FamAppScaffold's own navigate, on the state
     * that FamAppContent routes by. Whatever was open on the old page (a title, the workspace's
     * item, a photo, a document, the activity overlay, an unsaved style) is closed, so nothing
     * carries over. The view model's destination follows, so the side rail marks the same page.
     */
    fun navigate(
        vm: AppViewModel,
        screen: Screen,
        context: Context,
        settingsPage: MutableState<String>,
        scope: CoroutineScope,
        snack: SnackbarHostState,
        route: MutableState<Destination>,
        beforeSettings: MutableState<Destination>,
        detail: MutableState<Pair<String, JsonElement>?>,
        videoItem: MutableState<String?>,
        viewer: MutableState<JsonElement?>,
        document: MutableState<FileView?>,
        activity: MutableState<Boolean>,
        draft: MutableState<FamStyle?>,
        adminInitialPage: MutableState<in String>,
        adminEntry: MutableIntState,
        saved: State<FamStyle?>,
        target: Destination,
    ) {
        // Leaving the hidden photos by any route locks them again, even when the move is refused.
        if (settingsPage.value == "privacy_hidden") vm.lockHiddenPhotos()
        val app = screen as Screen.App
        if (!allowed(target, app.me.isAdmin, app.me.access)) {
            notice(scope, snack, fc(context, "feature_disabled"))
            return
        }
        // Only a move into settings from another page records where settings returns to.
        if (target == Destination.SETTINGS && route.value != target) beforeSettings.value = route.value
        detail.value = null
        videoItem.value = null
        viewer.value = null
        document.value = null
        activity.value = false
        // Settings starts from the saved style (SettingsStage keeps its edits in the draft).
        draft.value = null
        route.value = target
        vm.navigate(target)
        if (target == Destination.ADMIN) {
            adminInitialPage.value = "overview"
            // A new entry restarts the admin page, even when it is already showing.
            adminEntry.intValue += 1
        }
        if (target == Destination.SETTINGS) settingsPage.value = "overview"
    }

    /** Opens the admin page at [section]; navigate always starts it at "overview", so this comes after. */
    fun openAdmin(
        vm: AppViewModel, screen: Screen, context: Context, settingsPage: MutableState<String>, scope: CoroutineScope,
        snack: SnackbarHostState, route: MutableState<Destination>, beforeSettings: MutableState<Destination>,
        detail: MutableState<Pair<String, JsonElement>?>, videoItem: MutableState<String?>, viewer: MutableState<JsonElement?>,
        document: MutableState<FileView?>, activity: MutableState<Boolean>, draft: MutableState<FamStyle?>,
        adminInitialPage: MutableState<String>, adminEntry: MutableIntState, saved: State<FamStyle?>, section: String,
    ) {
        navigate(vm, screen, context, settingsPage, scope, snack, route, beforeSettings, detail, videoItem, viewer, document, activity, draft, adminInitialPage, adminEntry, saved, Destination.ADMIN)
        adminInitialPage.value = section
    }
}
