/*
 * Picks the feature screen to compose inside the app shell from a set of mutable states shared
 * with the caller, and wires each screen's callbacks back into those states. The composable checks
 * the transfers flag first, then a pending detail when the style's detailStyle is "page", then the
 * route, and the first match wins. As a result, transfers and a page-style detail cover whatever
 * route is set. Navigation goes through FamAppHandlers.navigate with every shared state, snackbar
 * messages go through notice, and playback goes through watch.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import kotlinx.coroutines.CoroutineScope
import com.talvanex.familycloud.ui.FamAppHandlers.navigate
import com.talvanex.familycloud.ui.FamAppHandlers.notice
import com.talvanex.familycloud.ui.FamAppHandlers.watch as playMedia
import kotlinx.serialization.json.JsonElement

/**
 * Keeps no state of its own: every MutableState belongs to the caller, so each write made here
 * recomposes the caller's tree, while screen and pending are fixed values for this instance.
 */
internal class FamAppContent(
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val screen: Screen.App,
    private val pending: Int,
    private val settingsPage: MutableState<String>,
    private val route: MutableState<Destination>,
    private val beforeSettings: MutableState<Destination>,
    private val viewer: MutableState<JsonElement?>,
    private val document: MutableState<FileView?>,
    private val draft: MutableState<FamStyle?>,
    private val adminInitialPage: MutableState<String>,
    private val adminEntry: MutableIntState,
    private val boxScope: BoxScope,
    private val activity: MutableState<Boolean>,
    private val detail: MutableState<Pair<String, JsonElement>?>,
    private val saved: MutableState<FamStyle>,
    private val fullPlayer: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val videoItem: MutableState<String?>,
    private val photoCollection: MutableState<List<JsonElement>?>,
) {
    // Route the chosen destination to the feature it opens.
    @Composable
    operator fun invoke() {
        when {
            activity.value ->
                FamTransfers(vm)

            // Under any other detailStyle a set detail is ignored here, and the route branches
            // below still decide what shows.
            detail.value != null && saved.value.detailStyle == "page" ->
                FamMediaDetail(
                    vm,
                    detail.value!!.first,
                    detail.value!!.second,
                    { playMedia(scope, vm, context, fullPlayer, snack, it) },
                    { notice(scope, snack, it) },
                )

            // Home reports a kind with each tapped title, but openTitle decides by the saved style
            // alone, so the kind is dropped.
            route.value == Destination.HOME ->
                FamHome(
                    vm,
                    screen.me,
                    pending,
                    { navigateTo(it) },
                    { kind, item -> openTitle(item) },
                    // Invite opens the admin at its members page, not its overview.
                    onAdmin = FamAppOpenAdminFunction(vm, screen, context, settingsPage, scope, snack, route, beforeSettings, detail, videoItem, viewer, document, activity, draft, adminInitialPage, adminEntry, saved),
                    onOpen = { notice(scope, snack, it) },
                    onNotice = { notice(scope, snack, it) },
                    openPlayer = { fullPlayer.value = true },
                    onStyleChange = { updated -> onStyleSaved(updated) },
                )

            // The three file routes share one screen, which receives the route to tell them apart;
            // picking a file stores it in document.
            route.value in listOf(
                Destination.FILES,
                Destination.FAMILY,
                Destination.DOCUMENTS,
            ) ->
                FamFiles(
                    vm,
                    screen,
                    route.value,
                    { notice(scope, snack, it) },
                    { document.value = it },
                )

            route.value == Destination.PHOTOS ->
                FamPhotos(
                    vm,
                    screen.me.id,
                    openItem = { viewer.value = it },
                    onNotice = { notice(scope, snack, it) },
                    onPhotosLoaded = { onPhotosLoaded(it) },
                )

            // Movies and TV share the library screen, told apart only by the "movie" or "tv"
            // string.
            route.value == Destination.MOVIES ||
                route.value == Destination.TV ->
                FamLibrary(
                    vm,
                    if (route.value == Destination.MOVIES) {
                        "movie"
                    } else {
                        "tv"
                    },
                    { kind, item -> openTitle(item) },
                )

            // Bulk actions need admin, while edits follow the same allowed check as the ADD_MEDIA
            // destination, so a non-admin may get edits without bulk.
            route.value == Destination.MUSIC ||
                route.value == Destination.BOOKS ->
                FamAudio(
                    vm,
                    if (route.value == Destination.MUSIC) "music" else "books",
                    fullPlayer = { fullPlayer.value = true },
                    notice = { notice(scope, snack, it) },
                    bulkEnabled = screen.me.isAdmin,
                    mutationEnabled = allowed(
                        Destination.ADD_MEDIA,
                        screen.me.isAdmin,
                        screen.me.access,
                    ),
                )

            route.value == Destination.STORAGE ->
                FamStorage(
                    vm,
                    { notice(scope, snack, it) },
                    screen.me.isAdmin,
                )

            route.value == Destination.REQUESTS ->
                FamRequests(
                    vm,
                    { notice(scope, snack, it) },
                    screen.me.isAdmin,
                )

            route.value == Destination.ADD_MEDIA ->
                FamAddMedia(
                    vm,
                    screen.me.isAdmin,
                    { notice(scope, snack, it) },
                )

            // A non-admin on the ADMIN route matches no branch, so nothing is composed here.
            route.value == Destination.ADMIN &&
                screen.me.isAdmin ->
                // A new admin entry restarts the admin screen from its initial page.
                key(adminEntry.intValue) {
                    FamAdmin(
                        vm,
                        { notice(scope, snack, it) },
                        adminInitialPage.value,
                        {
                            // Closing the admin screen returns to Home through the same navigation
                            // path as any other move.
                            navigateTo(Destination.HOME)
                        },
                        { navigateTo(it) },
                    )
                }
        }
    }

    /**
     * Hands the handler every shared state plus the target, so each screen's navigation callback
     * gets the same behaviour.
     */
    private fun navigateTo(target: Destination) {
        navigate(
            vm,
            screen,
            context,
            settingsPage,
            scope,
            snack,
            route,
            beforeSettings,
            detail,
            videoItem,
            viewer,
            document,
            activity,
            draft,
            adminInitialPage,
            adminEntry,
            saved,
            target,
        )
    }

    /**
     * A title tapped on Home or in the library opens its page over the page it was tapped on (the
     * first branch) when the style's detailStyle is "page"; under any other style it opens in the
     * video workspace, at that title. Both hand in a title of the library (the library's first
     * value is the title's type), so the page opens it as one.
     */
    private fun openTitle(item: JsonElement) {
        if (saved.value.detailStyle == "page") {
            detail.value = "library" to item
            return
        }
        // Navigating first and setting videoItem afterwards makes the title id the last write to
        // videoItem before the workspace composes.
        navigateTo(Destination.VIDEOS)
        videoItem.value = str(item, "id")
    }

    /**
     * Stores the style on the device before showing it.
     */
    private fun onStyleSaved(updated: FamStyle) {
        // The saved state changes only when saveFamStyle returns without throwing; on failure the
        // old style stays and the snackbar shows the exception message, or the "network_error"
        // text when the message is null.
        runCatching { saveFamStyle(context, updated) }
            .onSuccess { saved.value = updated }
            .onFailure { error ->
                notice(
                    scope,
                    snack,
                    error.message ?: fc(context, "network_error"),
                )
            }
    }

    /**
     * Writes the loaded list both to the local state and to the view model's lastPhotoCollection,
     * keyed by the signed-in user's id, so each user's last list is kept apart.
     */
    private fun onPhotosLoaded(items: List<JsonElement>) {
        photoCollection.value = items
        vm.lastPhotoCollection[screen.me.id] = items
    }

}
