/*
 * Posts a search request for one title, building the path from the current kind and its serviceId.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

suspend fun requestFamSearch(vm: AppViewModel, title: JsonElement, kind: MutableState<String>) =
    vm.service.requestJson("POST", "/api/admin/media/acquisition/${kind.value}/${str(title, "serviceId")}/search", jb())
