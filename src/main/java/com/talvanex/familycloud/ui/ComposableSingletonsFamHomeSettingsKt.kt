/*
 * Holds one shared instance of each composable lambda for the home settings screen, so callers
 * pass the same object on every recomposition rather than a new lambda. All of them are created
 * together on first access to the object and are never reassigned.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Composable lambda singletons for the home settings screen.
 */
object ComposableSingletonsFamHomeSettingsKt {
  /**
   * A RowScope receiver fits Row-based slots such as button content. Each body lives in the class
   * that the field instantiates.
   */
  internal val lambda691332516: @Composable RowScope.() -> Unit = FamHomeSettingsLambda691332516()

  /**
   * Lambdas with a LazyItemScope receiver run as lazy list items.
   */
  internal val lambdaNeg30826856: @Composable LazyItemScope.() -> Unit = FamHomeSettingsLambdaNeg30826856()

  internal val lambda1016978117: @Composable RowScope.() -> Unit = FamHomeSettingsLambda1016978117()

  internal val lambdaNeg94377590: @Composable RowScope.() -> Unit = FamHomeSettingsLambdaNeg94377590()

  internal val lambda625944865: @Composable () -> Unit = FamHomeSettingsLambda625944865()

  internal val lambda236981272: @Composable () -> Unit = FamHomeSettingsLambda236981272()

  internal val lambdaNeg1040322096: @Composable LazyItemScope.() -> Unit =
      FamHomeSettingsLambdaNeg1040322096()

  internal val lambdaNeg187079878: @Composable RowScope.() -> Unit =
      FamHomeSettingsLambdaNeg187079878()

  internal val lambdaNeg47273501: @Composable RowScope.() -> Unit =
      FamHomeSettingsLambdaNeg47273501()

  internal val lambdaNeg156885693: @Composable RowScope.() -> Unit =
      FamHomeSettingsLambdaNeg156885693()
}
