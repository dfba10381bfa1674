/*
 * Shows two invite controls in a flow row: one sets inviting to true, the other increments
 * revision.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun FlowRowScope.FamPeopleInviteActions(inviting: MutableState<Boolean>, revision: MutableIntState) {
Button({inviting.value=true},Modifier.testTag("people:invite")) { inviteLabel() }
// Cancel writes only revision, not inviting, so bumping the counter is the only signal this button
// sends.
TextButton({revision.intValue++}) { inviteCancelLabel() }
}
