package com.talvanex.familycloud.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Removes the observer from the lifecycle when disposed.
 */
class LifecycleObserverDisposable(
    /** The lifecycle being observed. */
    private val lifecycle: Lifecycle,
    /** The observer registered on that lifecycle. */
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts, so the observer never outlives it.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
