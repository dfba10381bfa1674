package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FamilyCloudApi
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonElement

/** Fetches one page of photo data, as a search POST or a cursored GET. */
suspend fun requestPhotoPage(search: JsonElement?, vm: AppViewModel, url: String, base: String, pageCursor: Ref.ObjectRef<String>): JsonElement =
    if (search != null) vm.service.requestJson("POST", url, search) else {
        // The cursor joins with "&" when base already has a query, otherwise "?"; a blank cursor
        // sends base unchanged.
        vm.service.requestJson("GET", base + (if (pageCursor.element.isNotBlank()) "${if (base.contains('?')) "&" else "?"}cursor=${enc(pageCursor.element)}" else ""))
    }

/** One page from [base] at [cursor] (loadPhotoPage's form of requestPhotoPage). */
internal suspend fun fetchPage(search: JsonElement?, vm: AppViewModel, url: String, base: String, cursor: String): JsonElement =
    requestPhotoPage(search, vm, url, base, Ref.ObjectRef<String>().apply { element = cursor })
