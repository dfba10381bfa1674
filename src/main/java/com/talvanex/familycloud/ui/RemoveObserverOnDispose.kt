/*
 * Gives a DisposableEffect an onDispose result that removes the lifecycle observer when the effect
 * leaves composition or restarts on new keys.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

fun DisposableEffectScope.RemoveObserverOnDispose(
    lifecycle: Lifecycle,
    observer: LifecycleEventObserver
): DisposableEffectResult =
    object : DisposableEffectResult {

        override fun dispose() = lifecycle.removeObserver(observer)
    }
