/*
 * Shows a full-screen dialog where the user drags a rectangle over a photo's preview to choose the
 * cover crop for a city, then sends that crop to the server. The frame lives in four saveable
 * floats that hold fractions of the displayed image from 0 to 1, so it does not depend on screen
 * pixels. The image's aspect ratio is known only after the preview loads; it sizes the drawing
 * area and gates the crop canvas and both action buttons. Saving runs a PUT request in a coroutine
 * and calls saved on success or shows the error message otherwise. While it runs, the saving flag
 * blocks dismissal, dragging and the buttons.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

@Composable
fun PlaceCoverEditor(vm: AppViewModel, city: String, photo: JsonElement, close: () -> Unit, saved: () -> Unit) {
    // The context is read here, during composition, so the catch block inside the coroutine can
    // still pass it along.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val id = str(photo, "id")
    // Keyed on the photo id, so a different photo starts again from the whole image (0,0)-(1,1).
    // The same photo keeps its frame across configuration changes.
    val left = rememberSaveable(id) { mutableFloatStateOf(0f) }
    val top = rememberSaveable(id) { mutableFloatStateOf(0f) }
    val right = rememberSaveable(id) { mutableFloatStateOf(1f) }
    val bottom = rememberSaveable(id) { mutableFloatStateOf(1f) }
    // Zero means the preview has not loaded yet. onSuccess sets it to width over height, so a
    // 4000×3000 image gives 1.333.
    val ratio = remember(id) { mutableFloatStateOf(0f) }
    val saving = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    // The retry button bumps this value, which changes the v query parameter. The request URL then
    // differs, so the preview is fetched again.
    val reload = remember { mutableIntStateOf(0) }
    val imgErr = remember { mutableStateOf(false) }
    Dialog(onDismissRequest = { if (!saving.value) close() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(p.canvas).safeDrawingPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(city, style = FcType.title); Text(fc("photos_frame_instructions"))
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f).background(Color.Black), Alignment.Center) {
                // Fits the image's aspect into the available area. With 400×600 dp and a ratio of
                // 1.5, w = min(400, 900) = 400 and h = 400 / 1.5 ≈ 266.7, so the canvas covers
                // exactly the picture.
                val w = if (ratio.floatValue > 0f) minOf(maxWidth, maxHeight * ratio.floatValue) else maxWidth
                val h = if (ratio.floatValue > 0f) w / ratio.floatValue else maxHeight
                Box(Modifier.size(w, h), Alignment.TopStart) {
                    AsyncImage(mediaUrl(vm.service, "/api/photos/assets/$id/preview?v=${reload.intValue}"), str(photo, "name"), Modifier.fillMaxSize(), contentScale = ContentScale.Fit, onSuccess = { ratio.floatValue = it.result.image.width.toFloat() / it.result.image.height }, onError = { imgErr.value = true })
                    // Keyed on saving, so the handler restarts when a save begins or ends. While
                    // saving, it returns at once and drags are ignored.
                    if (ratio.floatValue > 0f) Canvas(Modifier.fillMaxSize().testTag("place:crop").pointerInput(id, saving.value) {
                        if (saving.value) return@pointerInput
                        // Dragging spans the crop frame, stored as fractions of the image size
                        awaitEachGesture {
                            // The down point stays one corner of the frame, and each move sets the
                            // opposite corner.
                            val d = awaitFirstDown(); val sx = d.position.x; val sy = d.position.y
                            // Only the pointer that went down is followed. If its change is
                            // missing from an event, the gesture ends.
                            do { val ch = awaitPointerEvent().changes.firstOrNull { it.id == d.id } ?: break; val x = ch.position.x; val y = ch.position.y
                                // Both axes must move at least 2 px before the frame updates, so a
                                // plain tap keeps the previous frame. On a 400×300 canvas,
                                // dragging from (300, 200) to (100, 50) gives left 0.25, right
                                // 0.75, top ≈ 0.167 and bottom ≈ 0.667. min and max make the drag
                                // direction irrelevant, and coerceIn clamps drags past the edges.
                                if (abs(x - sx) >= 2f && abs(y - sy) >= 2f) { left.floatValue = (min(sx, x) / size.width).coerceIn(0f, 1f); right.floatValue = (max(sx, x) / size.width).coerceIn(0f, 1f); top.floatValue = (min(sy, y) / size.height).coerceIn(0f, 1f); bottom.floatValue = (max(sy, y) / size.height).coerceIn(0f, 1f); ch.consume() }
                                if (!ch.pressed) break
                            } while (true)
                        }
                    }) {
                        // Converts the fractions back to pixels for the current canvas size.
                        val l = left.floatValue * size.width; val t = top.floatValue * size.height; val cw = (right.floatValue - left.floatValue) * size.width; val ch = (bottom.floatValue - top.floatValue) * size.height; val m = Color.Black.copy(alpha = .62f)
                        // Four translucent rectangles dim the bands above, below, left and right
                        // of the frame, leaving the frame itself clear. A 2 dp white outline then
                        // marks the frame.
                        drawRect(m, size = androidx.compose.ui.geometry.Size(size.width, t)); drawRect(m, Offset(0f, t + ch), androidx.compose.ui.geometry.Size(size.width, size.height - t - ch)); drawRect(m, Offset(0f, t), androidx.compose.ui.geometry.Size(l, ch)); drawRect(m, Offset(l + cw, t), androidx.compose.ui.geometry.Size(size.width - l - cw, ch)); drawRect(Color.White, Offset(l, t), androidx.compose.ui.geometry.Size(cw, ch), style = Stroke(2.dp.toPx()))
                    }
                }
                // Retry clears the error and bumps reload. Otherwise a spinner shows until the
                // ratio is known.
                if (imgErr.value) Button({ imgErr.value = false; reload.intValue++ }) { retryLabel() } else if (ratio.floatValue == 0f) CircularProgressIndicator()
            }
            err.value?.let { Text(it, color = p.danger) }
            // Restores the full-image frame locally; nothing is sent until save.
            OutlinedButton({ left.floatValue = 0f; top.floatValue = 0f; right.floatValue = 1f; bottom.floatValue = 1f }, enabled = !saving.value && ratio.floatValue > 0f) { placeCoverWholeSceneLabel() }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { TextButton(close, enabled = !saving.value) { placeCoverCancelLabel() }; Button({
                // The frame is sent as [left, top, right, bottom] fractions. Save is enabled only
                // while right > left and bottom > top, so a clicked frame has positive width and
                // height.
                saving.value = true; err.value = null; val frame = JsonArray(listOf(left.floatValue, top.floatValue, right.floatValue, bottom.floatValue).map { JsonPrimitive(it) })
                // CancellationException is rethrown so that a cancelled scope is not shown as a
                // failure. finally clears saving on every outcome, and saved runs only if the
                // request returns without throwing.
                scope.launch { try { offMain { vm.service.requestJson("PUT", "/api/photos/places/cover", jb("city" to city, "assetId" to id, "frame" to frame)) }; saved() } catch (e: CancellationException) { throw e } catch (e: Exception) { err.value = e.message ?: fc(ctx, "network_error") } finally { saving.value = false } } },
                Modifier.testTag("place:save"), enabled = !saving.value && ratio.floatValue > 0f && right.floatValue > left.floatValue && bottom.floatValue > top.floatValue) { saveLabel() } }
        }
    }
}

// The save button's label (PlaceCoverEditorLambdas.kt holds the others).
@Composable private fun saveLabel() = Text(fc("save"))
