/*
 * Shows one person's record from a JSON element: the display name as a title, the login, the role,
 * the status and a privacy note.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

internal class UserDetails(private val user: JsonElement) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            str(user, "displayName"),
            style = FcType.title,
        )
        StorageFigure(fc("people_login"), str(user, "username"))
        Text(
            fc(
                when {
                    // A true isAdmin shows the owner role. Any other value shows member.
                    flag(user, "isAdmin") -> "people_role_owner"
                    else -> "people_role_member"
                },
            ),
        )
        Text(
            fc(
                when {
                    // Deleting is checked before disabled, so a user flagged as both shows as
                    // deleting. A user with neither flag shows as active.
                    flag(user, "deleting") -> "people_status_deleting"
                    flag(user, "disabled") -> "people_status_blocked"
                    else -> "people_status_active"
                },
            ),
        )
        Text(
            fc("people_privacy"),
            style = FcType.meta,
            color = p.textSecondary,
        )
    }
}
