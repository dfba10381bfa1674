/*
 * Saves the previous playback state, if any, then releases each given ticket.
 */
package com.talvanex.familycloud.data

import com.talvanex.familycloud.core.FamilyCloudApi

internal suspend fun PlayerHub.stopCleanup(old: Playing?, tickets: List<String>, api: FamilyCloudApi) {
    old?.let { save(api, it) }
    tickets.forEach { releaseTicket(api, it) }
}
