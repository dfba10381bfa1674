/*
 * Shows operating-system update status from the os JSON. It offers a button that routes an
 * "update"/"os" request through serverControlReview rather than submitting it directly. The shared
 * action, target, requestId and error states receive the reviewed request.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvanex.familycloud.R
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

internal class ServerControlOsPanelContent(
	private val os: JsonElement,
	private val context: Context,
	private val action: MutableState<String>,
	private val target: MutableState<String>,
	private val requestId: MutableState<String>,
	private val enabled: Boolean,
	private val error: MutableState<String?>,
) {
	@Composable
	operator fun invoke(columnScope: ColumnScope) {
		Text(fc("security_os"), style = FcType.title)
		// Counts appear only when "updates" exists and is not JSON null. Otherwise the unchecked
		// text shows. Non-security updates are updates minus securityUpdates, clamped at zero: 5
		// and 2 give 2 security and 3 other, while 5 and 7 give 0 other.
		Text(if (obj(os)["updates"] != null && obj(os)["updates"] != JsonNull) context.getString(R.string.fa_security_patches, num(os, "securityUpdates").toInt(), (num(os, "updates") - num(os, "securityUpdates")).toInt().coerceAtLeast(0)) else fc("security_unchecked"))
		if (flag(os, "rebootRequired")) Text(fc("security_reboot"), color = p.danger)
		// The remembered handler is recreated only when action, target or requestId changes.
		Button(remember(action, target, requestId) { { serverControlReview(action, target, requestId, error, "update", "os") } }, Modifier.testTag("control:update:os"), enabled = enabled, content = { Text(fc("control_os_update")) })
	}
}
