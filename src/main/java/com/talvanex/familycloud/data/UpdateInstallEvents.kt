package com.talvanex.familycloud.data

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow

/** A PackageInstaller session's answer: its status and, while the user must confirm, the installer's screen. */
class UpdateInstallEvent(val status: Int, val confirmation: Intent?)

/**
 * Hands the receiver's result to TvUpdater, which may be created after the broadcast arrives; the
 * updater clears the value once it has handled it.
 */
object UpdateInstallEvents {
    val event = MutableStateFlow<UpdateInstallEvent?>(null)
}
