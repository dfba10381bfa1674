/*
 * Handles back presses on the main app screen and keeps the small state readers and writers that
 * the screen's lambdas call. onBack closes one open layer per press, in a fixed priority order,
 * before it falls back to navigation; navigation itself is delegated to FamAppHandlers.navigate,
 * which receives the same state holders. saveDraft writes the style draft to storage and then
 * brings the saved and draft states in line, and onPrivacyChanged locks hidden photos when the
 * privacy value leaves the hidden setting. Every helper takes the Compose state holder as a
 * parameter, so a write here is seen by any composable that reads the same holder.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.talvanex.familycloud.data.PlayerHub
import com.talvanex.familycloud.data.Playing
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.talvanex.familycloud.ui.FamAppHandlers.navigate
import com.talvanex.familycloud.ui.FamAppHandlers.notice
import kotlinx.serialization.json.JsonElement

// Content of the main app screen. The companion holds the back-navigation and state-update
// helpers used by the content's lambdas; watch is FamAppHandlers'.
internal class FamAppScreenLambda(
    val model: AppViewModel,
    val context: Context,
    val scope: CoroutineScope,
    val draftState: MutableState<FamStyle?>,
    val screenState: State<Screen>,
    val savedState: MutableState<FamStyle>,
    val snack: SnackbarHostState,
    val snackbarInsetState: MutableState<Dp>,
) {

    companion object {
        /**
         * Only the first matching branch of the when runs, so each back press undoes a single
         * layer: file viewer, then full player, then photo, then pending pair, then the photo-open
         * flag, and only then destination changes. Moving a branch changes which overlay a press
         * closes first.
         */
        internal fun onBack(
            screen: Screen,
            model: AppViewModel,
            fileView: MutableState<FileView?>,
            fullPlayer: MutableState<Boolean>,
            playingState: State<Playing?>,
            photo: MutableState<JsonElement?>,
            pending: MutableState<Pair<String, JsonElement>?>,
            photoOpen: MutableState<Boolean>,
            destination: MutableState<Destination>,
            lastDestination: MutableState<Destination>,
            context: Context,
            navArg9: MutableState<String>,
            scope: CoroutineScope,
            snack: SnackbarHostState,
            navArg11: MutableState<String?>,
            navArg12: MutableState<FamStyle?>,
            navArg13: MutableState<String>,
            navArg14: MutableIntState,
            navArg15: MutableState<FamStyle>,
        ): Unit {
            when {
                fileView.value != null -> setFileView(fileView, null)
                fullPlayer.value -> {
                    setFullPlayer(fullPlayer, false)
                    // Only a playing item whose kind is "video" is paused when the full player
                    // closes; other kinds keep playing. When PlayerHub.controller is null, the
                    // safe call skips the pause.
                    if (readPlaying(playingState)?.kind == "video") PlayerHub.controller?.pause()
                }
                photo.value != null -> closePhoto(model, photo)
                pending.value != null -> setPending(pending, null)
                photoOpen.value -> setPhotoOpen(photoOpen, false)
                // Settings returns to the destination stored in lastDestination rather than to
                // HOME.
                readDestination(destination) == Destination.SETTINGS ->
                    navigate(
                        model,
                        screen,
                        context,
                        navArg9,
                        scope,
                        snack,
                        destination,
                        lastDestination,
                        pending,
                        navArg11,
                        photo,
                        fileView,
                        photoOpen,
                        navArg12,
                        navArg13,
                        navArg14,
                        navArg15,
                        readPrevious(lastDestination),
                    )
                // Here screen must be a Screen.App, or the cast throws. A non-blank path makes
                // back call model.up() and stay in the destination; a blank path falls through to
                // else. For example, FILES with path "" goes to HOME.
                listOf(Destination.FILES, Destination.FAMILY, Destination.DOCUMENTS).contains(readDestination(destination)) &&
                    (screen as Screen.App).files.path.isNotBlank()
                -> model.up()
                else ->
                    navigate(
                        model,
                        screen,
                        context,
                        navArg9,
                        scope,
                        snack,
                        destination,
                        lastDestination,
                        pending,
                        navArg11,
                        photo,
                        fileView,
                        photoOpen,
                        navArg12,
                        navArg13,
                        navArg14,
                        navArg15,
                        Destination.HOME,
                    )
            }
        }

        /**
         * A null draft falls back to the saved style. Storage is written first, so if saveFamStyle
         * throws, saved and draft stay unchanged and only the network_error notice shows.
         */
        private fun saveDraft(
            context: Context,
            draft: MutableState<FamStyle?>,
            saved: MutableState<FamStyle>,
            scope: CoroutineScope,
            snack: SnackbarHostState,
        ): Unit {
            try {
                saveFamStyle(context, readDraft(draft) ?: readSaved(saved))
                // The draft is read again here. It is still the same value as the one just
                // written, because nothing in between changes it.
                setSaved(saved, readDraft(draft) ?: readSaved(saved))
                // After a save the draft holds the saved style, not null, so later edits start
                // from what was stored.
                setDraft(draft, readSaved(saved))
                notice(scope, snack, fc(context, "saved"))
            } catch (error: Exception) {
                notice(scope, snack, fc(context, "network_error"))
            }
        }

        private fun onPrivacyChanged(
            model: AppViewModel,
            state: MutableState<String?>,
            value: String,
        ): Unit {
            // Locking fires only when the old value is "privacy_hidden" and the new one differs.
            // Going from "privacy_hidden" to any other string locks; setting "privacy_hidden"
            // again does not. The old value is read before setHidden overwrites it.
            if (readHidden(state) == "privacy_hidden" && value != readHidden(state)) model.lockHiddenPhotos()
            setHidden(state, value)
        }

        private fun readInt(state: MutableIntState): Int = state.intValue

        /**
         * The measured height in pixels goes into heightState, and the same height, converted with
         * the screen density, becomes the snackbar inset. At density 2.0 a height of 168 px gives
         * 84 dp.
         */
        private fun onSizeChanged(
            density: Density,
            heightState: MutableIntState,
            insetState: MutableState<Dp>,
            size: IntSize,
        ): Unit {
            // setWidthPx stores whatever Int it is given; here that value is the height.
            setWidthPx(heightState, size.height)
            setSnackbarInset(insetState, with(density) { size.height.toDp() })
        }

        /**
         * Each setter below only assigns value or intValue. The write to the snapshot state is
         * what triggers recomposition of the readers.
         */
        private fun setDestination(
            state: MutableState<Destination?>,
            destination: Destination,
        ): Unit {
            state.value = destination
        }

        private fun setText(
            state: MutableState<String?>,
            s: String?,
        ): Unit {
            state.value = s
        }

        private fun setIntState(
            state: MutableIntState,
            i: Int,
        ): Unit {
            state.intValue = i
        }

        private fun setHidden(
            state: MutableState<String?>,
            s: String?,
        ): Unit {
            state.value = s
        }

        private fun setPreviousDestination(
            state: MutableState<Destination?>,
            destination: Destination?,
        ): Unit {
            state.value = destination
        }

        private fun setFileView(
            state: MutableState<FileView?>,
            view: FileView?,
        ): Unit {
            state.value = view
        }

        private fun setPending(
            state: MutableState<Pair<String, JsonElement>?>,
            pair: Pair<String, JsonElement>?,
        ): Unit {
            state.value = pair
        }

        private fun setPhoto(
            state: MutableState<JsonElement?>,
            element: JsonElement?,
        ): Unit {
            state.value = element
        }

        private fun setRows(
            state: MutableState<List<JsonElement?>?>,
            list: List<JsonElement?>?,
        ): Unit {
            state.value = list
        }

        private fun readFlag(state: State<Boolean>): Boolean = state.value

        private fun setSearch(
            state: MutableState<String?>,
            s: String?,
        ): Unit {
            state.value = s
        }

        /**
         * The playing state is read at the time of the back press, so the kind check in onBack
         * sees the current item.
         */
        private fun readPlaying(state: State<Playing?>): Playing? = state.value

        private fun readCount(state: State<Int>): Int = state.value

        private fun setCountState(
            state: MutableIntState,
            i: Int,
        ): Unit {
            state.intValue = i
        }

        private fun setFilter(
            state: MutableState<String?>,
            s: String?,
        ): Unit {
            state.value = s
        }

        private fun setSort(
            state: MutableState<String?>,
            s: String?,
        ): Unit {
            state.value = s
        }

        private fun setWidthPx(state: MutableIntState, i: Int) {
            state.intValue = i
        }

        private fun readColumns(state: State<Int>): Int = state.value

        /**
         * onBack sets this to false to close the full player before any navigation branch is
         * tried.
         */
        private fun setFullPlayer(state: MutableState<Boolean>, open: Boolean) {
            state.value = open
        }

        private fun setPhotoOpen(state: MutableState<Boolean>, open: Boolean) {
            state.value = open
        }

        /**
         * readDestination and readPrevious return the same thing; onBack uses readPrevious on
         * lastDestination to pick the settings return target.
         */
        private fun readDestination(state: State<Destination>): Destination = state.value

        private fun readPrevious(state: State<Destination>): Destination = state.value

        /**
         * A null draft means there is no pending edit, so callers fall back to readSaved.
         */
        private fun readDraft(state: State<FamStyle?>): FamStyle? = state.value

        private fun readSaved(state: State<FamStyle>): FamStyle = state.value

        private fun setSaved(state: MutableState<FamStyle>, style: FamStyle) {
            state.value = style
        }

        private fun setDraft(state: MutableState<FamStyle?>, style: FamStyle?) {
            state.value = style
        }

        private fun readHidden(state: State<String?>): String? = state.value

        private fun setSnackbarInset(state: MutableState<Dp>, inset: Dp) {
            state.value = inset
        }

        // The model learns which photo was open before it closes, so the grid can return to it.
        private fun closePhoto(model: AppViewModel, photo: MutableState<JsonElement?>) {
            // The id is taken while photo.value is still set; read after the next line it would be
            // null. When no photo is held, null is passed on.
            model.setReturnPhotoId(photo.value?.let { str(it, "id") })
            photo.value = null
        }
    }
}
