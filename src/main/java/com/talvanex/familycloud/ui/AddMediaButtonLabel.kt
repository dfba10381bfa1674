package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class AddMediaButtonLabel(
    private val admin: Boolean
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(button: RowScope) {
        // Admins see the review label; everyone else sees the request title.
        Text(fc(if (admin) "add_review" else "add_request_title"))
    }
}
