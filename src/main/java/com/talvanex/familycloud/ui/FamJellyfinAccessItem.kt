package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Jellyfin connection status in a panel: server version, library names and
// the access note.
internal class FamJellyfinAccessItem ( private val load : Remote ) {
@Composable
operator fun LazyItemScope . invoke ( ) {
	Panel {
		Text (
			"${fc("jellyfin_connected")} ${str(load.value, "version")}" ,
				style = FcType.title ,
				)
		// Library names on one line, separated by a middle dot; no libraries gives an empty line.
		Text ( rows ( load . value , "libraries" ) . joinToString ( " · " ) { str ( it , "name" ) } , style = FcType.item ,
			)
		Text ( fc ( "jellyfin_access_note" ) , color = p . textSecondary , style = FcType.body , )
	}
} }
