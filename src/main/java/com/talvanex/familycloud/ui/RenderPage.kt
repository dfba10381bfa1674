/*
 * Opens a PDF read-only and records its page count. It then renders the selected page onto a white
 * bitmap 1400 pixels wide. The renderer and page are closed by use before the bitmap is returned.
 */
package com.talvanex.familycloud.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import androidx.compose.runtime.MutableIntState

import java.io.File

suspend fun renderPage(source: File, pagesDelegate: MutableIntState, pageDelegate: MutableIntState): Bitmap {
    PdfRenderer(ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
        pagesDelegate.intValue = renderer.pageCount
        // Out-of-range pages are clamped, so page 7 of 5 renders page 4. A zero-page count gives
        // range 0..0.
        renderer.openPage(pageDelegate.intValue.coerceIn(0, (renderer.pageCount - 1).coerceAtLeast(0))).use { page ->
            val longEdge = 1400
            // Height follows the page aspect, capped at 6000. For example, a 612×792 page gives
            // 1400×792/612 = 1811.
            return Bitmap.createBitmap(longEdge, (longEdge.toFloat() * page.height / page.width).toInt().coerceAtMost(6000), Bitmap.Config.ARGB_8888).also { bitmap ->
                Canvas(bitmap).drawColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
        }
    }
}
