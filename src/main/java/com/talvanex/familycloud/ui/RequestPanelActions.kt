package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

// The buttons of one request's panel (FamRequestsPanelContent).

/** Opens the request in the caller's management view: Open, Verify, Manage and Set up all do this. */
internal class ManageOpenAction(
    private val request: JsonElement,
    private val managed: MutableState<JsonElement?>,
) : () -> Unit {
    override fun invoke() { managed.value = request }
}

internal typealias ManageSubmitAction = ManageOpenAction
internal typealias ManageDetailAction = ManageOpenAction
internal typealias SelectAction = ManageOpenAction

/** A member's "Submit for review" asks how far the acquired title has come. */
internal typealias SubmitReviewAction = StartRequestCheck

internal typealias ReviewNoteChange = SetReviewNote

/**
 * The admin's approve or decline: the decision and the review note are sent, every request list
 * reloads, and an approved request is selected for its set-up. Both buttons share [busy].
 */
internal class ReviewDecisionAction(
    private val decision: String,
    private val request: JsonElement,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val selected: MutableState<JsonElement?>,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val vm: AppViewModel,
    private val reviewNote: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        scope.launch {
            try {
                offMain { ReviewRequestCall(vm, request, decision, reviewNote)() }
                notice(fc(context, "request_$decision"))
                if (decision == "approved") selected.value = request
                RequestRevision.changed()
            } catch (e: Exception) {
                notice(userSafe(context, e))
            } finally {
                busy.value = false
            }
        }
    }
}

/** A member's Cancel withdraws their own request while it still waits; every request list reloads. */
internal class CancelRequestAction(
    private val request: JsonElement,
    private val scope: CoroutineScope,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching { offMain { vm.service.requestJson("POST", "/api/admin/media/requests/${str(request, "id")}/delete") } }
                .onSuccess { notice("Updated"); RequestRevision.changed() }
                .onFailure { notice(userSafe(context, it)) }
        }
    }
}

@Composable internal fun DecisionLabel(decision: String) = Text(fc(if (decision == "approved") "approve" else "decline"))
