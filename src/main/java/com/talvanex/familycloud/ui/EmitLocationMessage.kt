package com.talvanex.familycloud.ui

/** Emits a location message to the user-message flow. */
internal suspend fun AppViewModel.emitLocationMessage(message: String) {
    // Shares the error flow, so it reaches the user like other status messages.
    _errors.emit(message)
}
