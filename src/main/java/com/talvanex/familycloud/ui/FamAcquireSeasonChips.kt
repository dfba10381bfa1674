package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Season chips inside a FlowRow, one chip per season of the title. Tapping a
// chip toggles that season number in the selected set.
internal class FamAcquireSeasonChips ( private val title: Remote , private val seasons: MutableState < Set < Int > > , private val context: Context , ) {
@Composable
operator fun FlowRowScope . invoke( ) {
	rows ( title . value , "seasons" ).forEach { season ->
		val number = num ( season , "number" ) . toInt ( )
		val chipSelected = number in famAcquireSeasons ( seasons )
		// Remembered per state and season number, so recomposition reuses the same callback.
		val chipOnClick : ( ) -> Unit = remember ( seasons , number ) { { setFamAcquireSeasons ( seasons , if ( number in famAcquireSeasons ( seasons ) ) famAcquireSeasons ( seasons ) - number else famAcquireSeasons ( seasons ) + number ) } }
		// onClick re-reads the set when tapped instead of using chipSelected, so it toggles
		// against the current selection.
		FilterChip ( selected = chipSelected , onClick = chipOnClick , label = { FamAcquireSeasonLabel ( number , context ) } , )
	}
} }
