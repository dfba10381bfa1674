package com.talvanex.familycloud.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

internal fun getDestination(state: MutableState<Destination>): Destination = state.value

internal fun getSection(state: MutableState<String>): String = state.value

internal fun getRefreshKey(state: MutableIntState): Int = state.intValue

private fun getTab(state: MutableState<String>): String = state.value

private fun getPreviousDestination(state: MutableState<Destination>): Destination = state.value

private fun getFileView(state: MutableState<FileView?>): FileView? = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

internal fun getPendingPair(state: MutableState<Pair<String, JsonElement?>?>): Pair<String, JsonElement?>? = state.value

internal fun getPhotoElement(state: MutableState<JsonElement?>): JsonElement? = state.value

internal fun getPhotoList(state: MutableState<List<JsonElement>>): List<JsonElement> = state.value

private fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value

internal fun setRefreshing(state: MutableState<Boolean>, refreshing: Boolean) {
    state.value = refreshing
}

internal fun getSelectedFileId(state: MutableState<String?>): String? = state.value

internal fun isDrawerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDrawerOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

internal fun getPageIndex(state: MutableIntState): Int = state.intValue

private fun isSearchActive(state: MutableState<Boolean>): Boolean = state.value

internal fun setSearchActive(state: MutableState<Boolean>, active: Boolean) {
    state.value = active
}

internal fun getSearchText(state: MutableState<String>): String = state.value

private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setDialogOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

internal fun getDialogText(state: MutableState<String>): String = state.value

@Composable
private fun FamAppScaffold(
    snack: SnackbarHostState,
    model: AppViewModel,
    screen: Screen,
    currentSection: MutableState<String>,
    refreshKey: MutableIntState,
    previousDestination: MutableState<Destination>,
    currentTab: MutableState<String>,
    pendingPair: MutableState<Pair<String, JsonElement?>?>,
    selectedFileId: MutableState<String?>,
    photoElement: MutableState<JsonElement?>,
    fileView: MutableState<FileView?>,
    drawerOpen: MutableState<Boolean>,
    style: MutableState<FamStyle>,
    settingsStyle: MutableState<FamStyle?>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Opens on the start page chosen in the style, or home if it names no destination.
    val currentDestination = remember {
        // Locale.ROOT keeps the upper-casing independent of device language, so a start value
        // containing "i" still matches.
        mutableStateOf(
            runCatching { Destination.valueOf(style.value.start.uppercase(Locale.ROOT)) }
                .getOrDefault(Destination.HOME)
        )
    }

    fun closePhoto() {
        val element = getPhotoElement(photoElement)
        // The model gets the closed photo's id, or null when none was open, before the photo is
        // cleared.
        model.setReturnPhotoId(if (element != null) str(element, "id") else null)
        setPhotoElement(photoElement, null)
    }

    fun notice(message: String) {
        scope.launch { snack.showSnackbar(message) }
    }

    fun navigate(destination: Destination) {
        // Leaving the hidden tab by any route locks hidden photos again, even when the move below
        // is then refused.
        if (getTab(currentTab) == "privacy_hidden") model.lockHiddenPhotos()
        // Only valid while the screen is Screen.App; any other screen makes this cast throw.
        val app = screen as Screen.App
        if (!allowed(destination, app.me.isAdmin, app.me.access)) {
            notice(fc(context, "feature_disabled"))
            return
        }
        // Only a move into settings from another page records where to return, so reopening
        // settings never makes settings its own return target.
        if (destination == Destination.SETTINGS && getDestination(currentDestination) != destination) {
            setPreviousDestination(previousDestination, getDestination(currentDestination))
        }
        // Clear every per-page selection so nothing opened on the old page carries over.
        setPendingPair(pendingPair, null)
        setSelectedFileId(selectedFileId, null)
        setPhotoElement(photoElement, null)
        setFileView(fileView, null)
        setDrawerOpen(drawerOpen, false)
        settingsStyle.value = null
        // Movies and TV share the videos page.
        val target = when (destination) {
            Destination.MOVIES, Destination.TV -> Destination.VIDEOS
            else -> destination
        }
        setDestination(currentDestination, target)
        // Family opens the "family" space; files and documents both open "home".
        if (target in listOf(Destination.FILES, Destination.FAMILY, Destination.DOCUMENTS)) {
            model.openSpace(if (target == Destination.FAMILY) "family" else "home")
        }
        if (target == Destination.ADMIN) {
            setSection(currentSection, "overview")
            // Bumping the key makes the admin page reload even when it is already showing.
            setRefreshKey(refreshKey, getRefreshKey(refreshKey) + 1)
        }
        if (target == Destination.SETTINGS) {
            // Settings edits a separate copy of the current style, started fresh on each visit.
            settingsStyle.value = style.value
            setTab(currentTab, "overview")
        }
    }

    fun openAdmin(section: String) {
        // The section is set after navigating because navigate always resets it to "overview".
        navigate(Destination.ADMIN)
        setSection(currentSection, section)
    }

}
