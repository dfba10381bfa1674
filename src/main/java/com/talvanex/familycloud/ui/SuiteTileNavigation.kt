/*
 * Bundles everything a tile tap needs and, when invoked, clears the all-apps flag and then passes
 * the state holders and the destination to FamAppHandlers.navigate. Because it is a () -> Unit, it
 * serves directly as an onClick, and SuiteTileItem builds one per tile inside remember.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import com.talvanex.familycloud.ui.FamAppHandlers.navigate

// Closes the all-apps view and navigates to the tapped destination.
internal class SuiteTileNavigation(
    private val destination: Destination,
    private val allApps: MutableState<Boolean>,
    private val vm: AppViewModel,
    private val screen: Screen,
    private val context: Context,
    private val settingsPage: MutableState<String>,
    private val coroutineScope: CoroutineScope,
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
) : () -> Unit {
    /**
     * Runs both steps on every call, without checking the current route or the flag first.
     */
    override fun invoke() {
        // Clearing the flag before navigate runs means it stays cleared even if navigate throws.
        allApps.value = false
        // Arguments are positional, and settingsPage and adminInitialPage share the type
        // MutableState<String>, so swapping them would still compile while passing the wrong
        // holder.
        navigate(
            vm,
            screen,
            context,
            settingsPage,
            coroutineScope,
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
            destination,
        )
    }
}
