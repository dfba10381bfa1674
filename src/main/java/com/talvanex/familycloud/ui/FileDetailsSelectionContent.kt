/*
 * Lists a file's details as label and value facts inside a lazy list item, reading each value from
 * the JSON currently held in shared state. Because the facts read the state each time they are
 * composed, replacing its value redraws them.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import java.text.DateFormat
import java.util.Date

import kotlinx.serialization.json.JsonElement

internal class FileDetailsSelectionContent(
    private val space: String,
    private val path: String,
    private val data: MutableState<JsonElement?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Wrapping the facts lets the user select and copy their text.
        SelectionContainer {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The location is the translated label for the space, using files for home and
                // family for any other space, followed by " / path" when the path is not blank.
                DetailFact(
                    fc("file_location"),
                    "${fc(if (space == "home") "files" else "family")}${if (path.isNotBlank()) " / $path" else ""}",
                )
                if (data.value.str("originalName").isNotBlank()) {
                    DetailFact(
                        fc("file_original_name"),
                        data.value.str("originalName"),
                    )
                }
                DetailFact(
                    fc("file_type"),
                    if (data.value.str("kind") == "folder") {
                        fc("folder")
                    } else {
                        // The type is the text after the last dot, uppercased, so report.pdf gives
                        // PDF; a name with no dot falls back to the translated unknown label,
                        // which is also uppercased.
                        data.value.str("name")
                            .substringAfterLast('.', fc("file_type_unknown"))
                            .uppercase()
                    },
                )
                DetailFact(
                    fc("file_modified"),
                    data.value.num("modifiedAt").formatDate(),
                )
                // The created and measured times appear only when they are positive, while the
                // modified time is always shown, even when it is zero.
                if (data.value.num("createdAt") > 0) {
                    DetailFact(
                        fc("file_created"),
                        data.value.num("createdAt").formatDate(),
                    )
                }
                DetailFact(
                    fc("file_access"),
                    fc(if (data.value.flag("writable")) "file_read_write" else "file_read_only"),
                )
                if (data.value.num("measuredAt") > 0) {
                    DetailFact(
                        fc("file_measured"),
                        data.value.num("measuredAt").formatDate(),
                    )
                }
            }
        }
    }

    /**
     * Treats the number as epoch milliseconds, drops any fraction through toLong, and formats it
     * in the default locale with a medium date and a short time.
     */
    private fun Double.formatDate(): String {
        return DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT,
        ).format(Date(toLong()))
    }
}
