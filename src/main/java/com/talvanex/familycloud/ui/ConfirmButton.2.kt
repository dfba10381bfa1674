/*
 * Renders a Create button that POSTs a new folder with the current space, path and name, then
 * closes the form and bumps revision so the listing reloads.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConfirmButton(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val space: MutableState<String>,
    private val path: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val newFolder: MutableState<Boolean>,
    private val revision: MutableIntState,
    private val error: MutableState<String?>
) {
    @Composable
    fun Content() {
        // Disabled while a request is running or when the name is empty or only whitespace.
        val enabled = !busy.value && name.value.isNotBlank()
        // The state holders are captured rather than their values, so each click reads the current
        // space, path and name.
        val onClick: () -> Unit = remember(scope, vm, space, path) {
            {
                // Set before launching so the button disables at once; the finally block
                // re-enables it after either success or failure.
                busy.value = true
                scope.launch {
                    try {
                        offMain {
                            vm.service.requestJson(
                                "POST", "/api/files/folder",
                                jb("space" to space.value, "path" to path.value, "name" to name.value)
                            )
                        }
                        // Reached only when the request does not throw; on failure the message
                        // goes to error and the form stays open.
                        newFolder.value = false; revision.intValue += 1
                    } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
                }
            }
        }
        TextButton(onClick = onClick, enabled = enabled) {
            Text("Create")
        }
    }
}
