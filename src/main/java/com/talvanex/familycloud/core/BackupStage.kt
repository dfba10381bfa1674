package com.talvanex.familycloud.core

/** Stages of a backup, each with a stable code. */
enum class BackupStage(val code: String) {
    /**
     * Codes are separate from entry names, so renaming an entry keeps its code.
     */
    CONNECTION("connection"),
    DESTINATION("destination"),
    ALBUMS("albums"),
    PHONE_READ("phone_read"),
    UPLOAD("upload"),
    VERIFICATION("verification"),
    DATES("dates")
}
