package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

// Posts a media request; the note is read from its state at the time of the call.
internal suspend fun saveMediaRequest(item: JsonElement, vm: AppViewModel, id: String, kind: String, note: MutableState<String>): JsonElement =
    vm.service.requestJson(
        "POST",
        "/api/media/requests",
        jb(
            "title" to str(item, "title"),
            "kind" to kind,
            "providerId" to id.toLong(),
            "note" to note.value
        )
    )
