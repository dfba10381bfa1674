/*
 * Turns navigation into a plain (Destination) -> Unit function value, so callers can hold one
 * callback instead of seventeen separate values; each call hands the chosen destination and every
 * captured value to FamAppHandlers.navigate.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

// Wrapper that forwards navigation to FamAppHandlers.navigate.
internal class NavigateHandler(
    private val vm: AppViewModel,
    private val screen: Screen,
    private val context: Context,
    private val settingsPage: MutableState<String>,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
    private val route: MutableState<Destination>,
    private val beforeSettings: MutableState<Destination>,
    private val detail: MutableState<Pair<String, JsonElement>?>,
    private val videoItem: MutableState<String?>,
    private val viewer: MutableState<JsonElement?>,
    private val document: MutableState<FileView?>,
    private val activity: MutableState<Boolean>,
    private val draft: MutableState<FamStyle?>,
    private val adminInitialPage: MutableState<String>,
    private val adminEntry: MutableIntState,
    private val saved: MutableState<FamStyle>,
) : (Destination) -> Unit {
    /**
     * The holders are the same MutableState objects given at construction, so navigate reads and
     * changes their current values at each call, not values frozen when the handler was built.
     */
    override fun invoke(destination: Destination) {
        // Named arguments keep each holder tied to its parameter; route and beforeSettings share a
        // type, as do settingsPage and adminInitialPage, so a swapped pair would still compile.
        FamAppHandlers.navigate(
            vm = vm,
            screen = screen,
            context = context,
            settingsPage = settingsPage,
            scope = scope,
            snack = snack,
            route = route,
            beforeSettings = beforeSettings,
            detail = detail,
            videoItem = videoItem,
            viewer = viewer,
            document = document,
            activity = activity,
            draft = draft,
            adminInitialPage = adminInitialPage,
            adminEntry = adminEntry,
            saved = saved,
            target = destination,
        )
    }
}
