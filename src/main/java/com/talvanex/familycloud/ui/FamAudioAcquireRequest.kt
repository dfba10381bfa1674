/*
 * Posts a JSON body to the admin acquire endpoint or the member request endpoint, picked by the
 * admin flag.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonObject

internal suspend fun famAudioAcquireRequest(vm: AppViewModel, admin: Boolean, body: JsonObject) =
    vm.service.requestJson(
        "POST",
        if (admin) "/api/admin/media/audio-acquire" else "/api/media/audio-requests",
        body
    )
