/*
 * Copies the bottom strip of a view's pixels out of the window into a half-resolution bitmap and
 * passes it, with its screen position, to a callback on the main thread. PixelCopy reports on a
 * private worker thread, busy allows only one request in flight, and after close results recycle
 * their bitmap instead of being delivered. The script reports user-driven scroll deltas and page
 * changes to a FamAppMedia bridge.
 */
package com.talvanex.familycloud.ui

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.Window

class WebViewBackdrop(
    private val window: Window,
    private val width: Int,
    private val height: Int,
    private val region: Int,
    private val ready: (Bitmap, Int, Int) -> Unit,
) : AutoCloseable {
    private val thread = HandlerThread("Videos backdrop copy").apply { start() }
    private val worker = Handler(thread.looper)
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var busy = false
    @Volatile private var closed = false

    fun capture(view: View): Boolean {
        // Skips rather than queues, returning false while a copy is in flight, when the view is
        // detached or hidden, or when its size differs from the constructor's.
        if (closed || busy || !view.isAttachedToWindow || view.windowVisibility != View.VISIBLE || view.width != width || view.height != height) return false
        val position = IntArray(2).apply(view::getLocationInWindow)
        // Bottom region rows in window coordinates, so a view at (0,100) with height 800 and
        // region 120 gives rows 780 to 900.
        val source = Rect(position[0], position[1] + height - region, position[0] + width, position[1] + height)
        val origin = IntArray(2).apply(window.decorView::getLocationOnScreen)
        // PixelCopy scales the source into this bitmap, so a 1080-wide strip of 120 rows becomes
        // 540 by 60, and coerceAtLeast keeps tiny sizes from reaching zero.
        val bitmap = Bitmap.createBitmap((width / 2).coerceAtLeast(1), (region / 2).coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        busy = true
        return try {
            PixelCopy.request(window, source, bitmap, { result ->
                busy = false
                if (result != PixelCopy.SUCCESS || closed) bitmap.recycle()
                else main.post { if (closed) bitmap.recycle() else ready(bitmap, source.left + origin[0], source.top + origin[1]) }
            }, worker)
            true
        } catch (e: Exception) {
            busy = false
            bitmap.recycle()
            false
        }
    }

    /**
     * quitSafely lets copy callbacks already queued on the worker still run.
     */
    override fun close() { closed = true; thread.quitSafely() }
}

internal const val VIDEO_SCROLL_OBSERVER = """
(()=>{
 if(window.__famappViewportObserver)return;window.__famappViewportObserver=true;
 const positions=new WeakMap();let until=0,startY=0;
 document.addEventListener('touchstart',e=>{startY=e.touches[0]?.clientY||0;until=0},{passive:true,capture:true});
 document.addEventListener('touchmove',e=>{if(Math.abs((e.touches[0]?.clientY||0)-startY)>6)until=Date.now()+1800},{passive:true,capture:true});
 document.addEventListener('wheel',e=>{if(e.deltaY)until=Date.now()+500},{passive:true,capture:true});
 document.addEventListener('keydown',e=>{if(['ArrowDown','ArrowUp','PageDown','PageUp','Home','End',' '].includes(e.key)&&!e.target.closest('input,textarea'))until=Date.now()+500},true);
 document.addEventListener('scroll',e=>{
  const node=e.target===document?document.scrollingElement:e.target;if(!node)return;
  const top=node.scrollTop||0,previous=positions.get(node)||0;positions.set(node,top);
  if(Date.now()<until&&Math.abs(top-previous)>.5)window.FamAppMedia?.scrollChanged?.(previous-top);
  window.FamAppMedia?.backdropChanged?.();
 },{passive:true,capture:true});
 window.addEventListener('hashchange',()=>{until=0;window.FamAppMedia?.scrollReset?.()});
 new MutationObserver(()=>window.FamAppMedia?.backdropChanged?.()).observe(document.body,{subtree:true,childList:true,attributes:true,attributeFilter:['style','src','srcset']});
 document.addEventListener('load',()=>window.FamAppMedia?.backdropChanged?.(),true);
})()
"""
