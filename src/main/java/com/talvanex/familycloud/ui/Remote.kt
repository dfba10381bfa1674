package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** Generic loadable remote value. [loading] starts true. */
data class Remote(val value: JsonElement = JsonNull, val loading: Boolean = true, val error: String? = null)
