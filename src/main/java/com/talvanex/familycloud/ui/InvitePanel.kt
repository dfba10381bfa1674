/*
 * Renders the invitation form: an explanatory line, a name field, feature-access toggles and a
 * create button. The field and the toggles write straight into caller-owned states, so typed
 * values survive recomposition and stay visible to the rest of the screen. The button passes those
 * states, together with a JSON body built from their current values, to `action`, which targets
 * the invitations endpoint with `link = true`. While busy is true, the toggles and the button are
 * disabled, so a second submission can't start mid-request.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

internal class InvitePanel(
    private val inviteName: MutableState<String>,
    private val inviteAccess: MutableState<List<String>>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val deleteName: MutableState<String>,
    private val inviting: MutableState<Boolean>,
    private val selected: MutableState<Long?>,
    private val closeDetail: () -> Unit,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val review: MutableState<JsonElement?>,
    private val issued: MutableState<JsonElement?>,
    private val revision: MutableIntState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            fc("invite_explain"),
            color = p.textSecondary,
        )
        // The field is controlled: it always shows inviteName.value. Pasting a 100-character name
        // therefore stores and shows only the first 80 characters.
        OutlinedTextField(
            value = inviteName.value,
            // Names are capped at 80 characters.
            onValueChange = { inviteName.value = it.take(80) },
            label = { Text(fc("person_name")) },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
            ),
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("invite-name"),
        )
        // The toggles get the current access list and an enabled flag that is false while busy.
        // Example: with ["a"], checking "b" gives ["a", "b"], and then unchecking "a" gives ["b"].
        FeatureAccessChoices(
            inviteAccess.value,
            !busy.value,
        ) { feature, checked ->
            // Add or remove the toggled feature from the granted access list.
            inviteAccess.value = if (checked) inviteAccess.value + feature else inviteAccess.value - feature
        }
        // Enabled only when not busy and the name holds at least one non-whitespace character. The
        // body sends the trimmed name, so "  Ana " is sent as "Ana". The access list is sent as a
        // JSON array of strings, and an empty selection sends [].
        Button(
            onClick = {
                action(
                    scope,
                    busy,
                    error,
                    focus,
                    keyboard,
                    closeDetail,
                    notice,
                    context,
                    vm,
                    review,
                    deleteName,
                    issued,
                    inviting,
                    inviteName,
                    inviteAccess,
                    selected,
                    revision,
                    "/api/admin/invitations",
                    jb(
                        "displayName" to inviteName.value.trim(),
                        "access" to JsonArray(inviteAccess.value.map { JsonPrimitive(it) }),
                    ),
                    link = true,
                )
            },
            enabled = !busy.value && inviteName.value.isNotBlank(),
            modifier = Modifier.testTag("invite-create"),
        ) { Text(fc("invite_action")) }
    }
}
