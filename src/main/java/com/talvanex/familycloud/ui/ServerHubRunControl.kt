/*
 * Runs a server-control action once confirmOwner approves it, then polls the jobs list every two
 * seconds for the job with this run's request id. The shared runner carries running, live progress
 * text and a final result that pairs a success flag with a message. The finally block clears
 * running and calls changed, whatever the outcome.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

internal suspend fun runControl(
    context: Context,
    runnerRef: Ref.ObjectRef<ControlRunner?>,
    ask: ControlAsk,
    changed: () -> Unit,
    vm: AppViewModel,
) {
    // The captured runner is a lateinit; using it before it is set fails the same way.
    fun runner(): ControlRunner = runnerRef.element
        ?: throw UninitializedPropertyAccessException("lateinit property runner has not been initialized")

    // A refused confirmation returns before any runner state is touched, so changed is not called
    // either.
    if (!confirmOwner(context)) return
    runner().running = ask
    runner().progress = fc(context, "fix_working")
    try {
        try {
            // The random id lets the polling loop pick this run's job out of the shared jobs list.
            val id = UUID.randomUUID().toString()
            offMain {
                vm.service.requestJson("POST", "/api/admin/server-control", jb(
                    "action" to ask.action,
                    "target" to ask.target,
                    "confirmed" to true,
                    "requestId" to id,
                ))
            }
            var latest: JsonElement = JsonNull
            // 20 * 60 * 1000 = 1,200,000 ms, which is twenty minutes or about 600 polls at two
            // seconds each.
            val expires = System.currentTimeMillis() + 20 * 60 * 1000
            while (System.currentTimeMillis() < expires) {
                delay(2000)
                try {
                    val payload = offMain { vm.service.requestJson("GET", "/api/admin/server-control") }
                    latest = rows(payload, "jobs").firstOrNull { it.str("id") == id } ?: JsonNull
                } catch (error: Exception) {
                    // A reboot drops the connection, so keep polling instead of failing.
                    if (ask.action != "reboot") throw error
                    latest = JsonNull
                }
                if (latest != JsonNull) runner().progress = latest.str("message")
                // Any other state, or no matching job, keeps polling. A job still unfinished at
                // the deadline leaves state not "succeeded", so the result is false.
                if (latest.str("state") in listOf("succeeded", "failed", "interrupted")) break
            }
            val state = latest.str("state")
            runner().result = ((state == "succeeded") to latest.str("message").ifBlank {
                fc(context, if (state == "succeeded") "fix_done" else "fix_failed")
            })
        } catch (error: Exception) {
            // Covers a failed POST and any poll failure outside a reboot.
            runner().result = (false to (error.message ?: fc(context, "network_error")))
        }
    } finally {
        runner().running = null
        changed()
    }
}
