package com.talvanex.familycloud.ui

import androidx.compose.ui.graphics.RenderEffect

/**
 * Caches a built lens effect chain together with the values it was built from,
 * so it can be reused while those values stay the same.
 */
internal class LensEffectCache {
    var effect: RenderEffect? = null
    var finish: android.graphics.RenderEffect? = null
    /**
     * Null until a chain is cached, and compared with the current values to decide reuse.
     */
    var values: List<Float>? = null
}
