/*
 * Lays out the app's root screen: a Material 3 Scaffold on the canvas colour whose snackbar host
 * measures its own height into snackbarInset, wrapping the navigation host. The nav host's
 * callbacks are wired to the view model, the Android context and the coroutine scope. The three
 * style/screen states are shared with the caller and changed only from the change-back callback.
 */
package com.talvanex.familycloud.ui

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The app's scaffold: themed background, snackbar host and navigation content. */
internal class FamAppScaffoldContent(
    private val snack: SnackbarHostState,
    private val snackbarInset: MutableState<Dp>,
    private val vm: AppViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val draft: MutableState<FamStyle>,
    private val screen: State<Screen>,
    private val saved: MutableState<FamStyle>,
) {
    /**
     * The operator lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        // Zero content insets keep the Scaffold from adding system-bar space to the body padding,
        // while the snackbar pads for the navigation bar itself.
        Scaffold(
            containerColor = P.canvas,
            snackbarHost = {
                val density = LocalDensity.current
                FamSnackbarHost(
                    snack,
                    Modifier
                        // Remember the bar's height so the content can keep clear of it.
                        .onGloballyPositioned { snackbarInset.value = with(density) { it.size.height.toDp() } }
                        .navigationBarsPadding(),
                )
            },
            contentWindowInsets = WindowInsets(0),
        ) { body ->
            // Only the space the keyboard actually takes is given back.
            Box(Modifier.padding(body).consumeWindowInsets(WindowInsets.ime)) {
                // showSnackbar suspends, so each toast is launched in scope. On change-back, draft
                // must read saved before saved is reset: a saved Dark style becomes the draft,
                // saved becomes Light, and the current screen is set again.
                FamNavHost(
                    vm = vm,
                    onShare = { vm.shareUrl(context) },
                    onToast = { message -> scope.launch { snack.showSnackbar(message) } },
                    onStartDrag = { item, url -> vm.startDrag(context, item, url) },
                    onChangeback = {
                        draft.value = saved.value
                        saved.value = FamStyle.Light
                        vm.setScreen(screen.value)
                    },
                    snackbarInset = snackbarInset,
                )
            }
        }
    }
}
