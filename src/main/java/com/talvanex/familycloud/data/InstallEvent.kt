package com.talvanex.familycloud.data

import android.content.Intent

/** Install session status plus the confirmation intent, if any. */
internal data class InstallEvent(
    val status: Int,
    val confirmation: Intent?,
)
