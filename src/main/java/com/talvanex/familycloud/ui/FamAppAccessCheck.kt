/*
 * Sends the user Home when their current page is no longer allowed. enforceAccess asks allowed
 * whether the current route is permitted, using the admin flag and access grants from
 * Screen.App.me. If it is not, it stops PlayerHub, clears fullPlayer and hands all the screen
 * state to FamAppHandlers.navigate with Destination.HOME.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.data.PlayerHub
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import com.talvanex.familycloud.ui.FamAppHandlers.navigate

/** If the current route is no longer allowed for this user, stop playback,
 * leave the full player and navigate Home. */
internal suspend fun enforceAccess(
    s: Screen,
    route: MutableState<Destination>,
    fullPlayer: MutableState<Boolean>,
    vm: AppViewModel,
    context: Context,
    settingsPage: MutableState<String>,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    beforeSettings: MutableState<Destination>,
    detail: MutableState<Pair<String, JsonElement>?>,
    videoItem: MutableState<String?>,
    viewer: MutableState<JsonElement?>,
    document: MutableState<FileView?>,
    activity: MutableState<Boolean>,
    draft: MutableState<FamStyle?>,
    adminInitialPage: MutableState<String>,
    adminEntry: MutableIntState,
    saved: MutableState<FamStyle>,
) {
    // The caller must pass a Screen.App, because any other Screen subtype makes the cast throw
    // ClassCastException.
    if (!allowed(route.value, (s as Screen.App).me.isAdmin, s.me.access)) {
        // Playback stops and the full-player flag clears before navigate runs, so navigation never
        // starts with the player still showing.
        PlayerHub.stop()
        fullPlayer.value = false
        // All effects go through these shared MutableStates, since enforceAccess returns nothing
        // itself.
        navigate(
            vm, s, context, settingsPage, scope, snack, route, beforeSettings, detail, videoItem, viewer,
            document, activity, draft, adminInitialPage, adminEntry, saved, Destination.HOME,
        )
    }
}
