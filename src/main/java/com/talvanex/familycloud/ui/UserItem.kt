/*
 * Shows one user's details as a lazy-list item inside a Panel, leaving all content to UserDetails.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

internal class UserItem(private val user: JsonElement) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Panel { with(UserDetails(user)) { invoke() } }
    }
}
