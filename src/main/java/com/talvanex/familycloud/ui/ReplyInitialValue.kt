/*
 * Supplies a new mutable text state that holds an empty string on each call.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ReplyInitialValue : () -> MutableState<String> {

    override operator fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
