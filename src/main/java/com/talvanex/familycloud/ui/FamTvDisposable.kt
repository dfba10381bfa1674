/*
 * Disposable-effect result whose dispose clears the API's unauthorized callback and removes the
 * lifecycle observer, so neither outlives the effect.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.talvanex.familycloud.core.FamilyCloudApi

class FamTvDisposable(
    private val api: FamilyCloudApi,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        api.onUnauthorized = null
        lifecycle.removeObserver(observer)
    }
}
