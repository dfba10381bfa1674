package com.talvanex.familycloud.ui

import android.content.Context
import android.webkit.MimeTypeMap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

// The pieces the storage and trash pages (FamRecovery.kt) share: card colours and shapes, label
// rows, the request form's field and the POST every request, review and acknowledgment goes through.

/** Card and button look of the storage pages, taken from the current palette. */
internal object MajesticBrand {
    val ForesterPanelBorder: Color @Composable get() = p.hairline
    val SlatePanel: Color @Composable get() = p.panel
    val PanelShape: Shape = RoundedCornerShape(16.dp)
    val ButtonShape: Shape = RoundedCornerShape(12.dp)
}

/**
 * Posts a storage request, review or acknowledgment. busy is set for the whole call; on success the
 * list reloads (revision), other screens hear of it and the typed note is cleared. A failure's
 * message goes to error and leaves the inputs as typed.
 */
internal fun famStorageAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    vm: AppViewModel,
    revision: MutableIntState,
    note: MutableState<String>,
    path: String,
    body: JsonElement,
) {
    busy.value = true; error.value = null
    scope.launch {
        try {
            offMain { vm.service.requestStatus("POST", path, body) }
            revision.intValue++; RequestRevision.changed(); vm.refreshIdentity(); note.value = ""
        } catch (exception: Exception) { error.value = exception.message } finally { busy.value = false }
    }
}

/** Label and value pairs, wrapping onto more lines when the width runs out; an odd last one stands alone. */
@Composable
internal fun WrappingMagicLabels(vararg labels: String, modifier: Modifier = Modifier) {
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.toList().chunked(2).forEach { pair ->
            Column {
                Text(pair[0], color = P.textSecondary, style = FcType.meta)
                pair.getOrNull(1)?.let { Text(it, style = FcType.body) }
            }
        }
    }
}

/** A card's buttons, wrapping when they don't fit one line. */
@Composable
internal fun WrappingArcaneActions(modifier: Modifier = Modifier, content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
}

@Composable
internal fun SpecialMaskDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier, color = P.hairline)
}

/** Shown in place of an empty list. */
@Composable
internal fun EmptyPanel(title: String, body: String) {
    Panel {
        Text(title, style = FcType.item)
        Text(body, color = P.textSecondary, style = FcType.body)
    }
}

/** A storage request's status as the member reads it; anything unknown counts as pending. */
@Composable
internal fun fcStatusLabel(status: String): String =
    fc(when (status) { "approved" -> "storage_approved"; "declined" -> "storage_declined"; else -> "storage_pending" })

@Composable
internal fun RequestField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    OutlinedTextField(value, onChange, modifier.fillMaxWidth(), label = { Text(label) }, keyboardOptions = keyboardOptions)
}

/** The requests page's heading: the member's own requests, or every member's for an admin. */
@Composable
internal fun FamStorageHeader(admin: Boolean, reload: () -> Unit) {
    PageHeaderRow(fc(if (admin) "storage_requests" else "storage_request"), null, reload)
}

@Composable
private fun PageHeaderRow(title: String, subtitle: String?, reload: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { PageHeading(title, subtitle, androidx.compose.foundation.layout.PaddingValues(0.dp)) }
        TextButton(reload) { Text(fc("storage_reload")) }
    }
}

/** Saves a server file (e.g. a trashed one) to the phone's Downloads through the system's downloader. */
internal fun download(vm: AppViewModel, path: String, name: String, context: Context, notice: (String) -> Unit) {
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()) ?: "application/octet-stream"
    // downloadToPhone reports its own start and failure on the error line.
    if (!vm.downloadToPhone(path, name, mime)) notice(fc(context, "network_error"))
}

/** A server time (ISO instant or epoch milliseconds) in the phone's date and time style; blank stays blank. */
internal fun AppViewModel.formatTime(value: String): String {
    if (value.isBlank()) return ""
    val ms = value.toLongOrNull() ?: runCatching { Instant.parse(value).toEpochMilli() }.getOrNull() ?: return value
    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))
}
