/*
 * Handles a click that sets a person's main photo. It flags saving and clears the old error, then
 * in a coroutine sends a PUT through offMain to /api/photos/people/ plus the encoded person id,
 * with mainPhotoId set to the photo id. On success it refreshes photos, dismisses and shows a
 * notice. On failure it shows the error text, and saving is cleared either way.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import java.util.concurrent.CancellationException

/**
 * Click handler that makes the given photo the person's main photo.
 */
internal class SetMainPhotoAction(
  private val scope: CoroutineScope,
  private val saving: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val vm: AppViewModel,
  private val dismiss: () -> Unit,
  private val notice: (String) -> Unit,
  private val context: Context,
  private val person: JsonElement,
  private val id: String,
) : Function0<Unit> {
  override fun invoke() {
    saving.value = true
    error.value = null
    val appVm = vm
    val p = person
    val i = id
    scope.launch {
      // Cancellation is rethrown so the coroutine stops instead of showing it as an error.
      try {
        offMain {
          appVm.service.requestJson(
            "PUT",
            "/api/photos/people/" + enc(str(p, "id")),
            jb("mainPhotoId" to i),
          )
        }
        appVm.photosChanged()
        dismiss()
        notice(fc(context, "photos_main_photo_updated"))
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        val setError = error
        val message = e.message
        val shownMessage = message ?: fc(context, "network_error")
        setError.value = shownMessage
      } finally {
        saving.value = false
      }
    }
  }
}
