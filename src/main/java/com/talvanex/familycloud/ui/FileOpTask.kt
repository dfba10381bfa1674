package com.talvanex.familycloud.ui

/** Runs a file operation, then closes the sheet, reports [doneCopy] and reloads the folder. */
internal suspend fun AppViewModel.fileOpTask(op: (Screen.App) -> Any, app: Screen.App, doneCopy: String) {
    try {
        // If op throws, the sheet stays open, no reload happens, and only the error is emitted.
        op(app)
        closeSheet()
        _errors.emit(doneCopy)
        loadFolder(app.files.space, app.files.path)
    } catch (e: Exception) { _errors.emit(e.userMessage()) }
}
