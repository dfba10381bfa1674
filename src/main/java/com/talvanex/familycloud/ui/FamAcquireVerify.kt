package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

// Asks the server to verify the request, then runs done. Failures are shown
// through notice; busy is cleared either way.
internal class FamAcquireVerify ( private val done: ( ) -> Unit , private val notice: ( String ) -> Unit , private val context: Context , private val vm: AppViewModel , private val request: JsonElement , private val busy: androidx.compose.runtime.MutableState < Boolean > , ) {
suspend operator fun invoke ( ) {
try {
	withContext ( Dispatchers.IO ) { vm . service . requestJson ( "POST" , "/api/admin/media/requests/${str(request, "id")}/verify" ) }
	// Reached only if the POST did not throw.
	done ( )
} catch ( e : Exception ) {
	// A null message falls back to the localized network error.
	notice ( e . message ?: fc ( context , "network_error" ) )
} finally {
	// Runs after success, failure or cancellation, so busy is never left set.
	setFamAcquireBusy ( busy , false )
}
} }
