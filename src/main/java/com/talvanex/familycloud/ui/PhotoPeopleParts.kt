/*
 * Small pieces the people screens call: the panel shape, the error, button and empty-state rows,
 * the JSON edits a person row makes to its local copy, and the pointer handler form of
 * pointerInput (Compose 1.8's PointerInputEventHandler; this build's Compose is 1.7).
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The people panels' corners. */
internal val RadiusXLg = RoundedCornerShape(20.dp)

@Composable
internal fun ErrorPanel(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) =
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, style = FcType.body, color = p.danger)
        TextButton(onRetry) { Text(fc("retry")) }
    }

@Composable
internal fun UiButton(text: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) =
    Button(onClick, modifier, enabled) { Text(text) }

@Composable
internal fun EmptyState(title: String, modifier: Modifier = Modifier) = Text(title, modifier, style = FcType.body, color = p.textSecondary)

internal fun JsonElement.objField(key: String): String = str(this, key)
internal fun JsonElement.withField(key: String, value: JsonElement): JsonElement = JsonObject(obj(this) + (key to value))
internal fun jsonBool(value: Boolean) = JsonPrimitive(value)

/** What the show switch reads out, e.g. "Shown in People: Ana". */
internal fun personSemantics(showPerson: String, name: String) = "$showPerson: $name"

fun interface PointerInputEventHandler {
    suspend fun PointerInputScope.invoke()
}

internal fun Modifier.pointerInput(key1: Any?, handler: PointerInputEventHandler): Modifier =
    pointerInput(key1) { with(handler) { invoke() } }
