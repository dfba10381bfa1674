package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Cached composable lambdas used by the device files screen; each body lives in its own lambda class.
// Those classes were compiled from a DeviceFiles.kt that is not among the sources, so only the three
// bodies EntryMenuContent names (the entry menu's copy, move and rename labels) are known; the others
// draw nothing, and nothing calls them.
object ComposableSingletonsDeviceFilesKt {
  /**
   * Built once when the object loads and reused on every recomposition, so no new lambda is
   * allocated per pass. The number in the property name is the group key the compiler gave the
   * lambda.
   */
  internal val lambda334231691: @Composable () -> Unit = {}

  internal val moveLabel: @Composable () -> Unit = { Text(fc("move")) }

  internal val lambda857157762: @Composable () -> Unit = {}

  /**
   * RowScope variants are for slots whose content runs inside a Row. The type must match the lambda
   * type of the slot it is passed to.
   */
  internal val lambda1189472945: @Composable RowScope.() -> Unit = {}

  internal val renameLabel: @Composable () -> Unit = { Text(fc("rename")) }

  internal val lambda1706504442: @Composable RowScope.() -> Unit = {}

  internal val lambda2130372729: @Composable RowScope.() -> Unit = {}

  internal val lambda677930882: @Composable RowScope.() -> Unit = {}

  /**
   * Neg in the name marks a negative key, as in -237954741 here.
   */
  internal val lambdaNeg237954741: @Composable () -> Unit = {}

  internal val copyLabel: @Composable () -> Unit = { Text(fc("file_copy")) }

  internal val lambdaNeg937816870: @Composable () -> Unit = {}

  internal val lambdaNeg944370094: @Composable () -> Unit = {}

  /**
   * Each body class is picked by its own suffix, not by key order. Here $1 pairs with -1225393597.
   */
  internal val lambdaNeg1225393597: @Composable () -> Unit = {}

  internal val lambdaNeg1476221424: @Composable RowScope.() -> Unit = {}

  internal val lambdaNeg1851382984: @Composable RowScope.() -> Unit = {}

  internal val lambdaNeg2048033348: @Composable RowScope.() -> Unit = {}

  internal val lambdaNeg282805648: @Composable RowScope.() -> Unit = {}
}
