package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by the device files screen; each body lives in its own lambda class.
object ComposableSingletonsDeviceFilesKt {
  /**
   * Built once when the object loads and reused on every recomposition, so no new lambda is
   * allocated per pass. The first argument is the group key and equals the number in the property
   * name. false turns off tracking because the body held here never changes.
   */
  internal val lambda334231691: Function2<Composer, Int, Unit> = composableLambdaInstance(
    334231691, false, `ComposableSingletons$DeviceFilesKt$lambda$334231691$1`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda531980851: Function2<Composer, Int, Unit> = composableLambdaInstance(
    531980851, false, `ComposableSingletons$DeviceFilesKt$lambda$531980851$1`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda857157762: Function2<Composer, Int, Unit> = composableLambdaInstance(
    857157762, false, `ComposableSingletons$DeviceFilesKt$lambda$857157762$1`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * RowScope variants are for slots whose content runs inside a Row. The cast type must match the
   * lambda type of the slot it is passed to.
   */
  internal val lambda1189472945: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    1189472945, false, `ComposableSingletons$DeviceFilesKt$lambda$1189472945$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda1240007122: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1240007122, false, `ComposableSingletons$DeviceFilesKt$lambda$1240007122$1`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda1706504442: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    1706504442, false, `ComposableSingletons$DeviceFilesKt$lambda$1706504442$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda2130372729: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    2130372729, false, `ComposableSingletons$DeviceFilesKt$lambda$2130372729$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda677930882: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    677930882, false, `ComposableSingletons$DeviceFilesKt$lambda$677930882$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Neg in the name marks a negative key, as in -237954741 here.
   */
  internal val lambdaNeg237954741: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -237954741, false, `ComposableSingletons$DeviceFilesKt$5`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambdaNeg609723830: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -609723830, false, `ComposableSingletons$DeviceFilesKt$7`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambdaNeg937816870: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -937816870, false, `ComposableSingletons$DeviceFilesKt$8`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambdaNeg944370094: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -944370094, false, `ComposableSingletons$DeviceFilesKt$9`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * Each body class is picked by its own suffix, not by key order. Here $1 pairs with -1225393597.
   */
  internal val lambdaNeg1225393597: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1225393597, false, `ComposableSingletons$DeviceFilesKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambdaNeg1476221424: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    -1476221424, false, `ComposableSingletons$DeviceFilesKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambdaNeg1851382984: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    -1851382984, false, `ComposableSingletons$DeviceFilesKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambdaNeg2048033348: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    -2048033348, false, `ComposableSingletons$DeviceFilesKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambdaNeg282805648: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-282805648, false, `ComposableSingletons$DeviceFilesKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
