/*
 * Reports through a callback whether a photo zoom state is scaled above one.
 */
package com.talvanex.familycloud.ui

import kotlinx.coroutines.CoroutineScope

private class FamPhotoViewerZoomReporter(private val zoomChanged: (Boolean) -> Unit, private val zoom: PhotoZoomState) :
    suspend (CoroutineScope) -> Unit {
    /**
     * Scale 1.0 reports false; 1.01 reports true.
     */
    override suspend fun invoke(scope: CoroutineScope): Unit = zoomChanged(zoom.scale > 1f)
}
