/*
 * Supplies the per-index cell content of a lazy grid whose items are Destination values. Each cell
 * casts its item, builds a click handler and draws a SuiteTile with it. The handler is kept with
 * remember, so it is rebuilt only when one of the listed keys changes. Every state holder and the
 * scope are handed unchanged to SuiteTileNavigation, which does the navigation.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * items must hold only Destination values, since any other element makes the cast in content throw
 * ClassCastException.
 */
class SuiteTileItem(
    private val items: List<Any>,
    private val settingsPage: MutableState<String>,
    private val vm: AppViewModel,
    private val screen: Screen,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val route: MutableState<Destination>,
    private val beforeSettings: MutableState<Destination>,
    private val viewer: MutableState<JsonElement?>,
    private val document: MutableState<FileView?>,
    private val draft: MutableState<FamStyle?>,
    private val adminInitialPage: MutableState<String>,
    private val adminEntry: MutableIntState,
    private val allApps: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val detail: MutableState<Pair<String, JsonElement>?>,
    private val videoItem: MutableState<String?>,
    private val activity: MutableState<Boolean>,
    private val saved: MutableState<FamStyle>,
) {
    // Grid item content: one suite tile per destination.
    val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val destination = items[index] as Destination
        val function = remember(
            settingsPage,
            vm,
            screen,
            coroutineScope,
            context,
            route,
            beforeSettings,
            viewer,
            document,
            draft,
            adminInitialPage,
            adminEntry,
            destination.ordinal,
        ) {
            // allApps, snack, detail, videoItem, activity and saved are not remember keys. The
            // remembered handler keeps whichever instances of these it was built with until a
            // listed key changes, such as another destination ordinal in the same slot.
            SuiteTileNavigation(destination, allApps, vm, screen, context, settingsPage, coroutineScope, snack, route,
                beforeSettings
                ,
                detail,
                videoItem,
                viewer,
                document,
                activity,
                draft,
                adminInitialPage,
                adminEntry,
                saved)
        }
        com.talvanex.familycloud.ui.SuiteTile(destination, onClick = function)
    }
}
