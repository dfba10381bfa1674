/*
 * Private list item that only invokes the supplied header composable inside its item scope.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.FamPeopleHeaderItem(
    header: @Composable () -> Unit,
) {
    header()
}
