/*
 * Holds a target name as a no-argument function that asks serverControlReview for an "update" of
 * that target, using the shared request states.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

private class ServerControlReviewAction(
	private val name: String,
	private val action: MutableState<String>,
	private val target: MutableState<String>,
	private val requestId: MutableState<String>,
	private val error: MutableState<String?>,
) : Function0<Unit> {
	override fun invoke() {
		serverControlReview(action, target, requestId, error, "update", name)
	}
}
