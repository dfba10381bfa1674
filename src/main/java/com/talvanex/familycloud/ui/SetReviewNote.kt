package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

/** Keep the review note local, limited to 1000 characters. */
internal class SetReviewNote(
    private val reviewNote: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Longer input is cut, not rejected: 1005 typed characters keep the first 1000.
        reviewNote.value = it.take(1000)
    }
}
