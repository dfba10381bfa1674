/*
 * Keeps the reply text, cutting anything past 1000 characters before storing it.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

internal class ReplyInputHandler(private val reply: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        reply.value = value.take(1000)
    }
}
