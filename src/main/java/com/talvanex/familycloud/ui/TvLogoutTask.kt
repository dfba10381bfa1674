/*
 * Logs out on the server, ignoring any failure, then forgets the local session.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FamilyCloudApi

internal class TvLogoutTask(private val api: FamilyCloudApi) {
    suspend fun run() {
        runCatching { api.logout() }
        api.forgetSession()
    }
}
