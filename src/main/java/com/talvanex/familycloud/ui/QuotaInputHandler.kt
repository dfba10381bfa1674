/*
 * Copies the quota field's text into quota unchanged; ApproveAction checks it later.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

internal class QuotaInputHandler(private val quota: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        quota.value = value
    }
}
