package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * The frame's navigation as NavigateHandler hands it on (the video workspace's links to native
 * pages, JellyfinPage): what was open over the page closes, Settings remembers where it was
 * opened from, and the view model shows [target].
 */
@Suppress("UNUSED_PARAMETER")
internal fun FamAppHandlers.navigate(
    vm: AppViewModel, screen: Screen, context: Context, settingsPage: MutableState<String>, scope: CoroutineScope,
    snack: SnackbarHostState, route: MutableState<Destination>, beforeSettings: MutableState<Destination>,
    detail: MutableState<Pair<String, JsonElement>?>, videoItem: MutableState<String?>, viewer: MutableState<JsonElement?>,
    document: MutableState<FileView?>, activity: MutableState<Boolean>, draft: MutableState<FamStyle?>,
    adminInitialPage: MutableState<String>, adminEntry: MutableIntState, saved: MutableState<FamStyle?>, target: Destination,
) {
    if (target == Destination.SETTINGS && route.value != Destination.SETTINGS) beforeSettings.value = route.value
    detail.value = null; videoItem.value = null; viewer.value = null; document.value = null; activity.value = false
    route.value = target
    vm.navigate(target)
}
