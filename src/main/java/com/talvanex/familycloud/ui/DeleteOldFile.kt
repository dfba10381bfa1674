/*
 * Deletes the previous file, if there is one, when the Compose effect is disposed.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.DisposableEffectResult

import java.io.File

class DeleteOldFile(private val old: File?) : DisposableEffectResult {
        override fun dispose() { old?.delete() }
    }
