/*
 * Adds one to the shared revision counter; writing the state makes Compose recompose whatever
 * reads it.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableIntState

internal class FamRevisionBump(private val revisionState: MutableIntState) : Function0<Unit> {
  public override fun invoke(): Unit {
    revisionState.intValue = revisionState.intValue + 1
  }
}
