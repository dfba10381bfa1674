/*
 * Renders a server security panel from two JSON trees: a software report whose "security" object
 * holds "os" and "dependencies" sub-objects, and a maintenance report that lists services. The
 * composable keeps no state of its own and reads every value straight from these trees on each
 * recomposition. Dividers split the panel into three sections: OS patch status, dependency audit
 * counts with check freshness, and per-service maintenance results. The private isKnown extension
 * separates a field that was reported from one that is absent or null, which decides whether a
 * count or an "unchecked" text is shown.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import java.text.DateFormat
import java.util.Date

@Composable
fun ServerSecurityStatus(software: JsonElement, maintenance: JsonElement) {
    val context = LocalContext.current
    // A missing key becomes JsonNull, so the following obj lookups always receive a non-null
    // JsonElement.
    val security = obj(software)["security"] ?: JsonNull
    val os = obj(security)["os"] ?: JsonNull
    val dependencies = obj(security)["dependencies"] ?: JsonNull
    Column(
        modifier = Modifier.fillMaxWidth().testTag("security:status"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(fc("security_window"), style = FcType.body)
        HorizontalDivider()
        // A blank or missing name leaves the heading bare; otherwise name "Debian" with version
        // "12" appends " · Debian 12".
        val osName = str(os, "name").takeIf(String::isNotBlank)
            ?.let { " · $it ${str(os, "version")}" }
            .orEmpty()
        Text(fc("security_os") + osName, style = FcType.item)

        // Both counts must be reported. The second argument is the non-security remainder, floored
        // at zero: 3 security of 10 updates gives 3 and 7, while 5 of 4 gives 5 and 0.
        val updateReport = if (os.isKnown("securityUpdates") && os.isKnown("updates")) {
            context.getString(
                R.string.fa_security_patches,
                num(os, "securityUpdates").toInt(),
                (num(os, "updates") - num(os, "securityUpdates")).toInt().coerceAtLeast(0)
            )
        } else {
            fc("security_unchecked")
        }
        Text(updateReport, modifier = Modifier.testTag("security:patches"), style = FcType.body)
        Text(
            fc(
                when {
                    flag(os, "automatic") -> "security_os_auto"
                    os.isKnown("automatic") -> "security_os_manual"
                    else -> "security_unchecked"
                }
            ),
            style = FcType.body,
        )
        // The pending-window warning appears whenever windowEnforced does not read as true, so an
        // unreported field also triggers it.
        if (!flag(os, "windowEnforced")) Text(
            fc("security_window_pending"),
            modifier = Modifier.testTag("security:window-warning"),
            color = P.danger,
            style = FcType.body,
        )
        if (flag(os, "rebootRequired")) Text(
            fc("security_reboot"),
            modifier = Modifier.testTag("security:reboot"),
            color = P.danger,
            style = FcType.body,
        )
        // Any lastRun value outside these three, such as "failed", shows the failure notice, while
        // an unreported run shows nothing.
        if (str(os, "lastRun") !in listOf("success", "unknown", "")) Text(
            fc("security_last_failed"), color = P.danger, style = FcType.body
        )

        HorizontalDivider()
        Text(fc("security_dependencies"), style = FcType.item)
        // Counts are shown only when the state is not "unknown" and total is reported; high and
        // critical are passed without their own presence check.
        val dependencyReport = if (
            str(dependencies, "state") == "unknown" || !dependencies.isKnown("total")
        ) {
            fc("security_unchecked")
        } else {
            context.getString(
                R.string.fa_security_dependency_count,
                num(dependencies, "total").toInt(),
                num(dependencies, "high").toInt(),
                num(dependencies, "critical").toInt()
            )
        }
        Text(dependencyReport, modifier = Modifier.testTag("security:dependencies"), style = FcType.body)
        // A software report with no security object at all is also treated as stale.
        if (security == JsonNull || flag(security, "stale")) Text(
            fc("security_check_stale"), color = P.danger, style = FcType.body
        )
        // checkedAt is read as epoch milliseconds for Date, and the line is hidden when it is zero
        // or negative.
        if (num(security, "checkedAt") > 0) Text(
            context.getString(
                R.string.fa_summary_version_checked,
                DateFormat.getDateTimeInstance(
                    DateFormat.SHORT,
                    DateFormat.SHORT
                ).format(Date(num(security, "checkedAt").toLong()))
            ),
            color = P.textSecondary,
            style = FcType.meta,
        )
        Text(fc("security_scope"), color = P.textSecondary, style = FcType.meta)

        HorizontalDivider()
        Text(fc("security_maintenance_results"), style = FcType.item)
        // The missing-configuration notice shows unless the configured flag reads as true.
        if (!flag(maintenance, "configured")) Text(
            fc("sources_maintenance_missing"), color = P.danger, style = FcType.body
        )
        if (flag(maintenance, "stale")) Text(
            fc("security_maintenance_stale"), color = P.danger, style = FcType.body
        )
        rows(maintenance, "services").forEach { service ->
            val state = str(service, "state")
            // Only these four states use P.danger; any other state, including an empty one, uses
            // the secondary color.
            val failed = state in listOf("failed", "recovery_required", "review", "rolled_back")
            Text(
                str(service, "name") + ": " + str(service, "message"),
                modifier = Modifier.testTag("security:result:${str(service, "name")}"),
                color = if (failed) P.danger else P.textSecondary,
                style = FcType.body,
            )
        }
        HorizontalDivider()
    }
}

// True when the field is present and not JSON null.
private fun JsonElement.isKnown(name: String): Boolean =
    obj(this)[name] != null && obj(this)[name] != JsonNull
