/*
 * Builds the initial editable quota text from a request's requested byte count.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.serialization.json.JsonElement

internal class QuotaInitialValue(private val request: JsonElement) :
    () -> MutableState<String> {

    // Requested size in bytes, shown as gigabytes.
    override operator fun invoke(): MutableState<String> {
        // Divides by 1024 three times, so 2147483648 bytes becomes the text "2.0" and 1610612736
        // bytes becomes "1.5".
        return mutableStateOf(
            (num(request, "requestedBytes") / 1024.0 / 1024.0 / 1024.0).toString()
        )
    }
}
