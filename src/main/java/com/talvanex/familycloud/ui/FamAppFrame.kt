package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/*
 * The pieces FamApp's frame is built from: the snackbar's inset and messages, the card flip between
 * the picker, sign-in and the app, and the per-frame geometry of the floating controls.
 */

/** How far the snackbar sits above the bottom; content that must stay clear of it reads this. */
val LocalSnackbarInset = compositionLocalOf { 76.dp }

/** Player-hub errors arrive as nullable values; null means there is nothing to show. */
suspend fun SnackbarHostState.showErrorSnack(message: String?) {
    if (message != null) showSnackbar(message, withDismissAction = true, duration = SnackbarDuration.Long)
}

/** A style that could not be saved: the reason when there is one, else the general failure. */
suspend fun SnackbarHostState.showFamSaveFailure(context: Context, error: Throwable) {
    showSnackbar(error.message ?: fc(context, "save_failed"), withDismissAction = true)
}

/** Keeps the snackbar [bottom] above the window's lower edge and [horizontal] in from the sides. */
fun Modifier.carriedPadding(bottom: Dp, horizontal: Dp): Modifier =
    padding(start = horizontal, end = horizontal, bottom = bottom)

/**
 * Flips the content in when the screen's kind changes (picker, sign-in, app); changes within one
 * kind, such as a folder load, don't flip. Forward turns from the right, back from the left.
 */
fun Modifier.cardFlip(screen: Screen, navigatingForward: Boolean): Modifier = composed {
    val angle = remember { Animatable(0f) }
    LaunchedEffect(screen::class) {
        angle.snapTo(if (navigatingForward) 90f else -90f)
        angle.animateTo(0f, tween(320))
    }
    graphicsLayer { rotationY = angle.value; cameraDistance = 12f * density }
}

/**
 * One frame's layout, in screen pixels except the dp-like sizes. The floating button sits
 * [fabBottomOffset] above the keyboard when one shows, else above the persistent bottom bar (whose
 * top is [navigationTopOffset] up) or the window's bottom. For example, a 2400px root at density
 * 2.75 with no bar and a 62 + 10 button puts its top at 2400 - 72 × 2.75 = 2202px.
 */
data class FrameMotionGeometry(
    val widthPx: Float,
    val heightPx: Float,
    val rootBottomPx: Float,
    val keyboardTopPx: Float,
    val density: Float,
    val fabSize: Float,
    val fabBottomOffset: Float,
    val navigationTopOffset: Float,
    val hasPersistentBottomBar: Boolean,
) {
    val fabTopPx: Float get() {
        val floor = if (keyboardTopPx > 0f) keyboardTopPx
            else rootBottomPx - if (hasPersistentBottomBar) navigationTopOffset * density else 0f
        return floor - (fabSize + fabBottomOffset) * density
    }
}

/** What animations read about the current frame: the width class, its geometry and the screen. */
data class FrameMotionState(val wide: Boolean, val geometry: FrameMotionGeometry, val screen: Screen)

/** Refreshed by FamApp before every frame is drawn. */
object FrameMotion {
    @Volatile var state: FrameMotionState? = null
}

fun motionState(vm: AppViewModel, wide: Boolean, geometry: FrameMotionGeometry): FrameMotionState =
    FrameMotionState(wide, geometry, vm.screen.value)
