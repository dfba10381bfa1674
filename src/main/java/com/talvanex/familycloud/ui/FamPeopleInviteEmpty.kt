/*
 * Composes one lazy list item showing the text fc gives for "people_invite_empty".
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.FamPeopleInviteEmpty() {
    Text(fc("people_invite_empty"))
}
