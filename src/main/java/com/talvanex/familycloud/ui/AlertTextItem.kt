/*
 * Shows one alert's text in the danger colour. The element must be a JSON primitive, because
 * jsonPrimitive throws for objects and arrays.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

@Composable
private fun LazyItemScope.AlertTextItem(alert: JsonElement) {
    Text(alert.jsonPrimitive.content, color = P.danger)
}
