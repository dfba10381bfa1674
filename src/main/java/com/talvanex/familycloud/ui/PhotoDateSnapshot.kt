/*
 * Holds a JSON value together with its revision number and save time.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

data class PhotoDateSnapshot(val value: JsonElement, val revision: Int, val savedAt: Long)
