/*
 * Renders a rename button that sends a person's edited name to the server with a PUT request
 * launched in the given scope. On success it clears renameState and increments revisionState so
 * that observers of the counter can reload. On failure it shows an error message through notice.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

internal class RenameButtonContent(
    private val scope: CoroutineScope,
    val vm: AppViewModel,
    val element: JsonElement,
    val nameState: MutableState<String>,
    val notice: (String) -> Unit,
    val context: Context,
    val renameState: MutableState<JsonElement?>,
    val revisionState: MutableIntState,
) {
    @Composable
    operator fun invoke() {
            TextButton(
                onClick = remember(scope, vm, element, nameState, notice, context) {
                    {
                        scope.launch {
                            try {
                                offMain {
                                    vm.service.requestJson(
                                        "PUT", "/api/photos/people/${enc(str(element, "id"))}",
                                        jb("name" to nameState.value),
                                    )
                                }
                                // These two updates run only if the request returns without
                                // throwing, so a failed rename leaves renameState and the revision
                                // unchanged.
                                renameState.value = null
                                revisionState.intValue = revisionState.intValue + 1
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                notice(error.message ?: fc(context, "network_error"))
                            }
                        }
                    }
                },
            ) { Text(fc(context, "result_rename")) }
    }
}
