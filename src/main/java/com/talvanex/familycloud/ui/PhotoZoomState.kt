/*
 * Keeps a photo viewer's zoom and pan as Compose state. zoom and pan build a candidate transform,
 * and set runs it through clampPhoto against bounds from the current viewport and image sizes. fit
 * resets directly without clamping. Saver keeps only scale and offset.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import com.talvanex.familycloud.core.PhotoBounds
import com.talvanex.familycloud.core.PhotoTransform
import com.talvanex.familycloud.core.clampPhoto
import com.talvanex.familycloud.core.zoomPhoto

import kotlin.math.min

class PhotoZoomState {
    var scale by mutableFloatStateOf(1f)
    var offset by mutableStateOf(Offset.Zero)
    var viewport by mutableStateOf(IntSize.Zero)
    var image by mutableStateOf(IntSize.Zero)

    // Bounds of the image scaled to fit inside the viewport
    private fun bounds(): PhotoBounds {
        // Fit factor example: a 1000x800 viewport and a 2000x1000 image give min(0.5, 0.8) = 0.5,
        // so the image fits at 1000x500. A zero-sized image uses 1.0 and avoids dividing by zero.
        val fit = if (image.width > 0 && image.height > 0) {
            min(viewport.width.toDouble() / image.width, viewport.height.toDouble() / image.height)
        } else 1.0
        return PhotoBounds(viewport.width.toDouble(), viewport.height.toDouble(), image.width * fit, image.height * fit)
    }

    fun set(value: PhotoTransform) {
        val transform = clampPhoto(value, bounds())
        scale = transform.scale.toFloat()
        offset = Offset(transform.x.toFloat(), transform.y.toFloat())
    }

    fun zoom(factor: Float, anchor: Offset = Offset.Zero) =
        set(zoomPhoto(PhotoTransform(scale.toDouble(), offset.x.toDouble(), offset.y.toDouble()), factor.toDouble(), anchor.x.toDouble(), anchor.y.toDouble(), bounds()))

    /**
     * Adds the drag delta to the current offset, so (10, 0) plus (5, -3) asks for (15, -3) before
     * clamping.
     */
    fun pan(value: Offset) =
        set(PhotoTransform(scale.toDouble(), (offset + value).x.toDouble(), (offset + value).y.toDouble()))

    fun fit() {
        scale = 1f
        offset = Offset.Zero
    }

    companion object {
        /**
         * Restore casts each entry to Number before converting it to Float. viewport and image
         * start at zero until they are set again.
         */
        val Saver = listSaver<PhotoZoomState, Any>(
            save = { listOf(it.scale, it.offset.x, it.offset.y) },
            restore = { PhotoZoomState().apply { scale = (it[0] as Number).toFloat(); offset = Offset((it[1] as Number).toFloat(), (it[2] as Number).toFloat()) } },
        )
    }
}
