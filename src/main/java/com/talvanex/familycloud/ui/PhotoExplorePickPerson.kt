/*
 * Click handler that stores the element's id field as the selected person in shared state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

internal class PhotoExplorePickPerson(
    private val element: JsonElement,
    private val person: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        person.value = str(element, "id")
    }
}
