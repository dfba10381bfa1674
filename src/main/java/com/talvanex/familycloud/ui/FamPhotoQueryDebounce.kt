package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Applies the typed search text only after a short pause in input.
suspend fun famPhotoQueryDebounce(
    query: MutableState<String>,
    q: MutableState<String>,
) {
    // Waits 350 ms. Cancelling during the wait means q is never updated.
    delay(350)
    q.value = query.value.trim()
}
