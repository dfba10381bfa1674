package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * Holds the offscreen [layer] the app content is drawn into, together with the
 * [origin] offset it is positioned at.
 */
class AppContentFrame(val layer: GraphicsLayer, val origin: MutableState<Offset>)
