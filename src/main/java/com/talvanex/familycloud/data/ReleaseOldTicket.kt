/*
 * Releases the playback ticket stored in the given Playing state through PlayerHub.
 */
package com.talvanex.familycloud.data

import com.talvanex.familycloud.core.FamilyCloudApi

internal suspend fun releaseOldTicket(api: FamilyCloudApi, old: Playing) {
    PlayerHub.releaseTicket(api, old.ticket)
}
