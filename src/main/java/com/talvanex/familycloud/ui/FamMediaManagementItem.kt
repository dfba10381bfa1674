/*
 * Shows one title in a lazy list as a panel with its state, its imported-versus-total count, its
 * path and its search controls. Automatic search does not run here: it stores the title in confirm
 * and clears searchError, which leaves the next step to whatever observes that state. Manual
 * search only sets releases to true. Monitoring changes increment the revision counter and report
 * through notice.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

@Composable internal fun LazyItemScope.FamMediaManagementItem(title: JsonElement, vm: AppViewModel, notice: (String) -> Unit, releases: MutableState<Boolean>, kind: MutableState<String>, confirm: MutableState<JsonElement?>, searchError: MutableState<String?>, revision: MutableIntState) {
                                Panel {
                                    Text(str(title, "title"), style = FcType.title); Text(str(title, "state"), style = FcType.body)
                                    // Counts are shown as whole numbers, since toInt drops any
                                    // fraction.
                                    Text("${num(title, "imported").toInt()} / ${num(title, "total").toInt()}", style = FcType.item)
                                    Text(str(title, "path"), color = p.muted, style = FcType.meta)
                                    // Movies that already have an import cannot be searched again
                                    val searchAllowed = flag(title, "monitored") && str(title, "state") != "Searching" && (kind.value != "movie" || num(title, "imported") == 0.0)
                                    // The button follows searchAllowed. A monitored movie with
                                    // imported 1 stays disabled, while a monitored title of
                                    // another kind with imported 3 stays enabled.
                                    Button({ confirm.value = title; searchError.value = null }, enabled = searchAllowed) { Text(fc("automatic_search")) }
                                    FamMonitoring(vm, kind.value, title, { revision.intValue++ }, notice)
                                    OutlinedButton({ releases.value = true }) { Text(fc("manual_search")) }
                                    // The first searches entry is treated as the latest. When the
                                    // list is empty, the no-recent-search text appears and no
                                    // status or message follows.
                                    val latest = rows(title, "searches").firstOrNull()
                                    Text(fc(if (latest == null) "no_recent_search" else "latest_search"), style = FcType.body)
                                    latest?.let { Text(str(it, "status"), style = FcType.body); if (str(it, "message").isNotBlank()) Text(str(it, "message"), style = FcType.meta) }
                                    if (rows(title, "downloads").isEmpty()) Text(fc("no_title_downloads"), style = FcType.meta)
                                }
                            }
