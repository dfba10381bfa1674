/*
 * Lays out the people as a horizontal lazy row, 14dp apart, and hands each cell to
 * PersonItemContent. The row list is rebuilt from people.value each time this composes, and that
 * one list supplies the item count, the keys and the content.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

internal class PeopleRow(
    private val people: Remote,
    private val vm: AppViewModel,
    private val personDelegate: MutableState<String>,
    private val renameDelegate: MutableState<JsonElement?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            val rows = rows(people.value)
            val content = PersonItemContent(rows, vm, personDelegate, renameDelegate)
            items(
                rows.size,
                key = { i -> str(rows[i], "id") },
            ) { i -> content(this, i) }
        }
    }
}
