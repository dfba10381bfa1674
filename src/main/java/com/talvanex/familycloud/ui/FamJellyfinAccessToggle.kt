/*
 * Posts a toggle of one person's Jellyfin access to the server, then increments the shared
 * revision counter. Errors go to notice, and busy is cleared whatever the outcome.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

// Turns a person's access on or off, then bumps the revision.
internal class FamJellyfinAccessToggle ( private val notice : ( String ) -> Unit , private val context : Context , private val vm : AppViewModel , private val person : JsonElement , private val revision : androidx.compose.runtime.MutableIntState , private val busy : androidx.compose.runtime.MutableState < Boolean > , ) {
suspend operator fun invoke ( ) {
try {
	withContext ( Dispatchers.IO ) {
		// The enabled value sent is the negation of the person's current "enabled" flag, and
		// userId is read as a number and sent as a Long.
		vm . service . requestJson ( "POST" , "/api/admin/media/jellyfin/access" , jb ( "userId" to num ( person , "userId" ) . toLong ( ) , "enabled" to ! flag ( person , "enabled" ) ) )
	}
	// Reached only if the POST did not throw, so a failed request leaves revision unchanged.
	setJellyfinRevision ( revision , jellyfinRevision ( revision ) + 1 )
} catch ( e : Exception ) {
	notice ( e . message ?: fc ( context , "network_error" ) )
} finally {
	// Runs in finally, so busy is reset after both success and failure.
	setJellyfinBusy ( busy , false )
}
} }
