/*
 * Appends a folder's name to the path, with no slash when the path is blank: "" becomes "docs",
 * "a" becomes "a/docs".
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

class PathAppendAction(private val folder: JsonElement, private val path: MutableState<String>) : () -> Unit {
    override fun invoke() {
        path.value = if (path.value.isBlank()) str(folder, "name")
        else path.value + "/" + str(folder, "name")
    }
}
