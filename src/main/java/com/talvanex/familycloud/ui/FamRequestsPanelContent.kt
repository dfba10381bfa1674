package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Renders one request inside a column. The admin flag switches between member and reviewer
 * controls, and the shared state is passed in as MutableState so the actions can write back to the
 * caller.
 */
@Suppress("LongParameterList")
internal class FamRequestsPanelContent(
    private val request: JsonElement,
    private val admin: Boolean,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val reviewNoteState: MutableState<String>,
    private val managedState: MutableState<JsonElement?>,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val busyState: MutableState<Boolean>,
    private val selectedState: MutableState<JsonElement?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Panel body for a single request.
        Text(str(request, "title"), style = FcType.title)
        // Only admins see who asked, as "name · status".
        val who = if (admin) str(request, "username") + " · " else ""
        // The order matters here: a pending submission outranks any status, and an approved
        // request without acquiredId reads as needing setup before the generic approved text. Any
        // unknown status is shown as its raw value.
        val statusText = when {
            num(request, "submissionPending") > 0 -> fc("request_verification_needed")
            str(request, "status") == "approved" && str(request, "acquiredId").isBlank() -> fc("request_setup_needed")
            str(request, "status") == "approved" -> fc("request_submitted")
            str(request, "status") == "pending" -> fc("request_waiting")
            str(request, "status") == "declined" -> fc("request_declined")
            else -> str(request, "status")
        }
        Text(who + statusText, color = p.muted, style = FcType.meta)
        if (str(request, "note").isNotBlank()) Text(str(request, "note"), style = FcType.body)
        if (str(request, "reviewNote").isNotBlank()) {
            Text(fc("request_review_note"), style = FcType.meta)
            Text(str(request, "reviewNote"))
        }
        if (str(request, "scope") == "discography") Text(fc("download_discography_label"), style = FcType.meta)
        if (str(request, "format") == "ebook") Text(fc("download_ebook_label"), style = FcType.meta)
        // This kind test is the exact complement of the one below, so a member gets either Open or
        // the review button, never both.
        if (!admin && str(request, "acquiredId").isNotBlank() && str(request, "kind") in listOf("music", "audiobook")) {
            TextButton(onClick = ManageOpenAction(request, managedState)) { Text(fc("open")) }
        }
        // Member side for acquired items that are not music or audiobooks: a local busy flag
        // and result text, with a button that runs the action.
        if (!admin && str(request, "acquiredId").isNotBlank() && str(request, "kind") !in listOf("music", "audiobook")) {
            // Remembered per composition, so this flag and text reset whenever the panel leaves
            // the composition.
            val submitting = remember { mutableStateOf(false) }
            val reviewText = remember { mutableStateOf("") }
            Text(reviewTextValue(reviewText))
            TextButton(
                onClick = SubmitReviewAction(scope, submitting, vm, request, reviewText),
                enabled = !busyValue(submitting),
            ) { Text(stringResource(R.string.review_submit_action)) }
        }
        // The member may still withdraw a request that waits for the review.
        if (!admin && str(request, "status") == "pending" && str(request, "acquiredId").isBlank()) {
            TextButton(onClick = CancelRequestAction(request, scope, notice, context, vm)) { Text(fc("cancel"), color = p.danger) }
        }
        // The note field appears for every pending request, even when a pending submission
        // replaces the decision buttons below.
        if (admin && str(request, "status") == "pending") {
            OutlinedTextField(
                value = reviewNoteState.value,
                onValueChange = ReviewNoteChange(reviewNoteState),
                modifier = Modifier.fillMaxWidth(),
                label = { Text(fc("request_review_note")) },
            )
        }
        // This else-if chain gives exactly one admin button, in priority order: verify, manage,
        // decide, set up.
        if (admin) {
            if (num(request, "submissionPending") > 0) {
                Button(onClick = ManageSubmitAction(request, managedState)) {
                    Text(fc("verify_downloaded_files"))
                }
            } else if (str(request, "acquiredId").isNotBlank()) {
                Button(onClick = ManageDetailAction(request, managedState)) { Text(fc("manage")) }
            } else if (str(request, "status") == "pending") {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Both buttons read the same busyState, so they are enabled and disabled
                    // together.
                    for (decision in listOf("approved", "declined")) {
                        Button(
                            onClick = ReviewDecisionAction(
                                decision,
                                request,
                                scope,
                                busyState,
                                selectedState,
                                notice,
                                context,
                                vm,
                                reviewNoteState,
                            ),
                            enabled = !busyState.value,
                        ) {
                            DecisionLabel(decision)
                        }
                    }
                }
            } else if (str(request, "status") == "approved" && str(request, "acquiredId").isBlank()) {
                Button(onClick = SelectAction(request, selectedState)) { Text(fc("setup_item")) }
            }
        }
    }

    private fun busyValue(state: MutableState<Boolean>): Boolean = state.value

    private fun reviewTextValue(state: MutableState<String>): String = state.value
}
