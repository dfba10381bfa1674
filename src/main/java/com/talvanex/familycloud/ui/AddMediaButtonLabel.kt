/*
 * Composable text for an add-media button that shows the add_review label for admins and the
 * add_request_title label for everyone else.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AddMediaButtonLabel(
    private val admin: Boolean
) {
    @Composable
    operator fun invoke(button: RowScope) {
        Text(fc(if (admin) "add_review" else "add_request_title"))
    }
}
