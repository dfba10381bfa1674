/*
 * Sends a POST to the Jellyfin connect endpoint with jb() as the request argument.
 */
package com.talvanex.familycloud.ui

suspend fun AppViewModel.requestJellyfinConnect() =
    service.requestJson("POST", "/api/media/jellyfin/connect", jb())
