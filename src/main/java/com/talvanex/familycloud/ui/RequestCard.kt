/*
 * Renders one storage request inside a column and, depending on role and status, offers the
 * actions that change it. Admins also see the requester's name, and everyone sees the size, status
 * label and any notes. For a pending request, an admin edits quota and reply text fields whose
 * state holders are also handed to the approve and decline actions. A member gets a seen button
 * once a request has been reviewed but not yet marked seen. All actions share the busy, error,
 * revision and note states, and every button is disabled while busy is true.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class RequestCard(
    private val admin: Boolean,
    private val request: JsonElement,
    private val vm: AppViewModel,
    private val quota: MutableState<String>,
    private val reply: MutableState<String>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val note: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val revision: MutableIntState
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override operator fun invoke(panelScope: ColumnScope) {
        // Only admins see whose request this is; the username is shown when displayName is blank.
        if (admin) {
            Text(
                str(request, "displayName").ifBlank {
                    str(
                        request,
                        "username"
                    )
                },
                style = FcType.title
            )
        }
        // The requested byte count is truncated to a Long before it is formatted.
        Text(vm.formatSize(num(request, "requestedBytes").toLong()), style = FcType.item)
        // Any status other than approved or declined, including an unknown value, shows the
        // pending label.
        Text(
            fc(
                when (str(
                    request,
                    "status"
                )) {
                    "approved" -> "storage_approved"
                    "declined" -> "storage_declined"
                    else -> "storage_pending"
                }
            )
        )
        if (str(request, "note").isNotBlank()) Text(str(request, "note"))
        if (str(request, "reviewNote").isNotBlank()) Text(str(request, "reviewNote"))
        // Admins review pending requests: adjust the quota in GB, add a reply, then approve or decline.
        if (admin && str(request, "status") == "pending") {
            OutlinedTextField(
                quota.value,
                remember(quota) {
                    QuotaInputHandler(
                        quota
                    )
                },
                label = { Text(fc("storage_quota_gb")) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal
                ),
                singleLine = true
            )
            OutlinedTextField(
                reply.value,
                remember(reply) {
                    ReplyInputHandler(
                        reply
                    )
                },
                label = { Text(fc("storage_reply")) })
            // Because busy is read during composition, a change to it recomposes the card and
            // disables the button while an action runs.
            val enabled = !busy.value
            // ApproveAction receives the state holders themselves rather than their current text;
            // it is rebuilt only when one of the listed keys changes.
            val approve = remember(quota, context, scope, vm, note, request, reply) {
                ApproveAction(
                    context,
                    request,
                    quota,
                    error,
                    reply,
                    scope,
                    busy,
                    vm,
                    revision,
                    note
                )
            }
            Button(
                approve,
                enabled = enabled,
                content = { Text(fc("storage_approve")) }
            )
            val declineEnabled = !busy.value
            // Decline takes no quota or context, so neither is passed or used as a key.
            val decline = remember(scope, vm, note, request, reply) {
                DeclineAction(request, reply, scope, busy, error, vm, revision, note)
            }
            TextButton(
                decline,
                enabled = declineEnabled,
                content = { Text(fc("storage_decline")) }
            )
        }
        // Members acknowledge a reviewed request they have not seen yet.
        if (!admin && str(request, "status") != "pending" && str(request, "seenAt")
                .isBlank()
        ) {
            val seenEnabled = !busy.value
            // The seen action is given no request, so it is not rebuilt when the request changes.
            val markSeen = remember(scope, vm, note) {
                SeenRequestAction(scope, busy, error, vm, revision, note)
            }
            TextButton(
                markSeen,
                enabled = seenEnabled,
                content = { Text(fc("storage_seen")) }
            )
        }
    }
}
