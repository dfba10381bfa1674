/*
 * Passes a bare ticket string to PlayerHub.releaseTicket for release.
 */
package com.talvanex.familycloud.data

import com.talvanex.familycloud.core.FamilyCloudApi

internal suspend fun releasePendingTicket(api: FamilyCloudApi, pendingTicket: String) {
    PlayerHub.releaseTicket(api, pendingTicket)
}
