/*
 * Chooses which admin screen to draw from the destination in LocalAdminDestination, and moves
 * between screens by writing model.adminDestination from its callbacks. A null destination or HUB
 * shows the overview. VAULT needs a vault key and shows the vault only once refreshKey is zero or
 * more; otherwise it asks the caller to unlock. Routes prefixed "member:" open that member's
 * editor. The remaining named destinations each map to their own screen.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.serialization.json.JsonElement

@Composable
fun FamPeople(model: AppViewModel, onUnlockVault: (String) -> Unit, vaultContent: @Composable () -> Unit, refreshKey: Long? = null, onVaultLocked: () -> Unit = {}) {
    val routeKey = LocalAdminDestination.current
    // Without a chosen destination the admin sees the overview and picks a
    // setting group from there.
    if (routeKey == null) {
        FamAdminOverview(model, { model.adminDestination = it })
        return
    }
    // From here on route is a non-null String, so the prefix checks and the when below compare
    // strings.
    val route = routeKey
    if (route == AdminDestination.HUB) {
        FamAdminOverview(model, { model.adminDestination = it })
        return
    }
    if (route == AdminDestination.VAULT) {
        val vaultKey = model.vaultKey
        if (vaultKey == null) {
            // No key → the vault isn't open. Drop back to the hub automatically
            // instead of stranding the admin on a gate screen.
            LaunchedEffect(Unit) { model.adminDestination = AdminDestination.HUB }
            return
        }
        // The admin's own vault unlocks through the same shared unlock sheet as
        // the member vault.
        if (refreshKey != null && refreshKey >= 0L) {
            vaultContent()
        } else {
            val prompt = fc("vault_admin_unlock_prompt") + " " + fc("vault_unlock_prompt")
            // Keyed on Unit, the effect runs once while this branch stays composed, so
            // recomposition does not raise the unlock request again.
            LaunchedEffect(Unit) {
                onUnlockVault(prompt)
            }
        }
        return
    }
    // A per-member editor: route key is "member:<id>". A missing member (removed,
    // or a stale key) drops back to the hub rather than rendering a blank page.
    val memberId = route.removePrefix("member:")
    val detail = model.memberDetails[memberId]
    if (route.startsWith("member:")) {
        if (detail == null) {
            // Keyed on memberId, so moving to another missing member runs the redirect again.
            LaunchedEffect(memberId) { model.adminDestination = AdminDestination.HUB }
            return
        }
        MemberEditor(model, detail, model.loading) { displayName, quotaBytes ->
            model.updateMember(memberId, displayName = displayName, quotaBytes = quotaBytes)
        }
        return
    }
    when (route) {
        AdminDestination.PEOPLE -> {
            run {
                // Held with remember, so the typed name lasts across recompositions but is not
                // restored the way saveable state is.
                var newName by remember { mutableStateOf("") }
                Section(Frag.PEOPLE) {
                    Panel(null) {
                        FText(
                            newName, { newName = it.take(80) },
                            Modifier.fillMaxWidth().testTag("newmember:name"),
                            label = { Text(fc("name")) }, singleLine = true,
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                        )
                        // A name of only spaces trims to empty, which leaves the create button
                        // disabled.
                        val trimmed = newName.trim()
                        AutoDismissHost(model)
                        TextButton(
                            { model.createFamilyMember(trimmed.take(80)) },
                            enabled = !model.loading && trimmed.isNotEmpty(),
                        ) { Semantic(Semantic.CHANNEL_CREATE, receiveFocus = false) { Text(fc("action_create")) } }
                        // The claim token appears once a member has been created, and its QR code
                        // and text show the same value.
                        if (model.newMemberClaimToken != null) {
                            HelpText(fc("people_qr_caption"))
                            QrCodeImage(model.newMemberClaimToken ?: "", Modifier.size(180.dp))
                            Selectable(model.newMemberClaimToken ?: "", mono = true)
                            NotifyHost(model, {})
                            // Regenerating calls createFamilyMember again with the name currently
                            // typed.
                            TextButton({ model.createFamilyMember(trimmed.take(80)) }, enabled = !model.loading) {
                                Text(fc("people_regenerate_qr"))
                            }
                        }
                    }
                }
            }
            Section(Frag.PEOPLE) {
                if (model.members.isEmpty()) {
                    EmptyState(fc("empty_people_title"), fc("empty_people_body"))
                } else {
                    // Each row opens its editor by building a member route from the user's "id"
                    // field.
                    model.members.forEach { user ->
                        PersonRow(model, user, onOpenMember = {
                            model.adminDestination = AdminDestination.memberRoute(str(user, "id"))
                        })
                    }
                }
            }
        }
        AdminDestination.STORAGE -> {
            // The invite panel is drawn above the storage screen, which receives the same unlock
            // callback.
            StorageInvitePanel(model)
            FamAdminStorage(model, onUnlockVault)
        }
        // Any route string not listed in this when draws nothing.
        AdminDestination.ACCOUNTS -> FamAdminAccounts(model)
        AdminDestination.BACKUP -> {
            FamAdminBackup(model)
        }
        AdminDestination.SHARING -> {
            FamShares(model)
        }
        AdminDestination.LOCATIONS -> FamAdminLocations(model)
        AdminDestination.ACTIVITY -> FamAdminActivity(model)
    }
}
