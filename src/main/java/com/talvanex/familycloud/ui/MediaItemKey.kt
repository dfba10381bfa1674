package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

// Content type for the media list items; every item shares the same (null) type.
fun MediaItemContentType(obj: JsonElement): Any? = null
