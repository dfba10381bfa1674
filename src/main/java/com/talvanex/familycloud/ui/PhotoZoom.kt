/*
 * Shows one photo in a box that can be zoomed by pinch, pan and double tap, with its scale and
 * offset kept in a shared PhotoZoomState. The preview loads first. Zooming past 1x, a failed
 * preview or a supplied rendered photo switches the request to the original. Gestures and
 * accessibility actions change the zoom object, and the image's graphics layer reads from it.
 * onLoadState gets (true, false) when loading starts, then a false first flag once the image
 * succeeds or fails, with true as the second flag only after the original fails.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntSize
import coil3.compose.AsyncImage
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import com.talvanex.familycloud.core.PhotoTransform
import kotlinx.serialization.json.JsonElement

@Composable
fun ZoomablePhoto(vm: AppViewModel, item: JsonElement, zoom: PhotoZoomState, tap: () -> Unit, notice: (String) -> Unit, reload: Int = 0, onLoadState: (Boolean, Boolean) -> Unit = { _, _ -> }, renderedPhoto: Any? = null) {
    val photoKey = str(item, "id")
    val context = LocalContext.current
    // Kept through saved state per photo and not keyed on reload, so once the original is chosen,
    // a retry keeps asking for it.
    var origin by rememberSaveable(photoKey) { mutableStateOf(false) }
    // These three flags reset whenever the photo or the reload counter changes.
    var failed by remember(photoKey, reload) { mutableStateOf(false) }
    var thumbFailed by remember(photoKey, reload) { mutableStateOf(false) }
    var decoded by remember(photoKey, reload) { mutableStateOf(false) }
    LaunchedEffect(photoKey, reload) { onLoadState(true, false) }
    // Never set back to false here, so a single zoom past 1x keeps the original for this photo.
    // After the original fails, zooming no longer requests it again.
    LaunchedEffect(zoom.scale) { if (zoom.scale > 1f && !failed) origin = true }
    // Passes the current scale and offset back through set each time the viewport or the decoded
    // image size changes.
    LaunchedEffect(zoom.viewport, zoom.image) { zoom.set(PhotoTransform(zoom.scale.toDouble(), zoom.offset.x.toDouble(), zoom.offset.y.toDouble())) }
    // Example: zooming sets origin, so source becomes true and the original loads. If the original
    // then fails, failed makes source false again and the preview is requested once more.
    val source = renderedPhoto != null || thumbFailed || (origin && !failed)
    val uncached = flag(item, "hiddenPhoto")
    // source is a key here, so switching between preview and original rebuilds the request.
    val request = remember(reload, photoKey, uncached, renderedPhoto, source) {
        ImageRequest.Builder(context)
            .data(renderedPhoto ?: mediaUrl(vm.service, photoMediaPath(item, if (source) "original" else "preview") + "?v=2&retry=$reload"))
            .apply {
                // Limits the decoded size of the original to 4096 by 4096.
                if (source) size(4096, 4096)
                if (uncached) { memoryCachePolicy(CachePolicy.DISABLED); diskCachePolicy(CachePolicy.DISABLED) }
            }
            .build()
    }
    // A successful decode is reported ahead of a failure in the spoken state.
    Box(Modifier.fillMaxSize().clipToBounds().onSizeChanged { zoom.viewport = it }.testTag("photo:canvas").semantics {
        stateDescription = context.getString(com.talvanex.familycloud.R.string.fa_photo_zoom_description, zoom.scale) + " · " +
            fc(context, when {
                decoded -> "storage_image_ready"
                failed -> "storage_image_failed"
                else -> "storage_media_loading"
            })
        customActions = listOf(
            CustomAccessibilityAction(fc(context, "photo_zoom_in")) { zoom.zoom(1.5f); true },
            CustomAccessibilityAction(fc(context, "photo_zoom_out")) { zoom.zoom(1f / 1.5f); true },
            CustomAccessibilityAction(fc(context, "photo_fit")) { zoom.fit(); true })
    }.pointerInput(photoKey) {
        detectTapGestures(
            // Double tap toggles between fit and a 2.5x zoom around the tapped point.
            onDoubleTap = { point ->
                if (zoom.scale > 1f) zoom.fit()
                else zoom.zoom(2.5f, point - Offset(size.width / 2f, size.height / 2f))
            },
            onTap = { tap() })
    }.pointerInput(photoKey) {
        awaitEachGesture {
            // requireUnconsumed is false, so this still runs when the tap detector has already
            // consumed the down event.
            awaitFirstDown(requireUnconsumed = false)
            do {
                val event = awaitPointerEvent()
                val fingers = event.changes.count { it.pressed }
                // Handle multi-finger gestures, or any gesture while zoomed in; a single
                // finger at fit scale is left to the parent. Movement is consumed only when it zooms or pans.
                if (fingers > 1 || zoom.scale > 1f) {
                    val change = event.calculateZoom()
                    val pan = event.calculatePan()
                    val focal = event.calculateCentroid(false)
                    // The centroid is unspecified when no pointer is pressed, and that event is
                    // skipped.
                    if (focal.isSpecified) {
                        val center = Offset(size.width / 2f, size.height / 2f)
                        zoom.zoom(change, focal - center)
                        zoom.pan(pan)
                        // Only moved pointers are consumed, and only when the scale or pan
                        // actually changed, so a still finger stays available to other handlers.
                        if (change != 1f || pan != Offset.Zero) event.changes.forEach { if (it.positionChanged()) it.consume() }
                    }
                }
            } while (event.changes.any { it.pressed })
        }
    }) {
        AsyncImage(model = request, contentDescription = str(item, "name"),
            modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = zoom.scale; scaleY = zoom.scale; translationX = zoom.offset.x; translationY = zoom.offset.y },
            contentScale = ContentScale.Fit,
            onSuccess = { zoom.image = IntSize(it.result.image.width, it.result.image.height); decoded = true; onLoadState(false, false) },
            onError = { if (!source) thumbFailed = true else { failed = true; onLoadState(false, true); notice(fc(context, "photo_original_unavailable")) } })
    }
}
