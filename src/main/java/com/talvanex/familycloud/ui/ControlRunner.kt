package com.talvanex.familycloud.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Runs controls: a control with a confirmation waits in [pending] until [confirm] is called;
 * one without is handed to [start] immediately.
 */
class ControlRunner(private val start: (ControlAsk) -> Unit) {
    /**
     * Set only for a control with a confirmation; confirm clears it before starting, so one ask
     * never starts twice.
     */
    var pending: ControlAsk? by mutableStateOf(null)   // awaiting confirmation
    var running: ControlAsk? by mutableStateOf(null)   // currently running
    var progress by mutableStateOf("")                 // live status text
    var result: Pair<Boolean, String>? by mutableStateOf(null) // (ok, message) once settled

    /** Kick off a control: a control with a confirmation shows a prompt; one without runs immediately. */
    fun request(ask: ControlAsk) {
        // Clearing the last outcome first keeps a stale result from showing beside a new prompt or
        // run.
        result = null
        if (ask.confirm != null) pending = ask else start(ask)
    }

    /** Confirm the pending prompt and start the control. */
    fun confirm() { pending?.let { pending = null; start(it) } }
}
