/*
 * Holds composable lambdas for the storage filter screen as fields of one object. Each draws fixed
 * text taken from fc with a string key, either bare or wrapped in a Button, TextButton or Card,
 * and none captures outside state. The receiver type shows where a lambda fits: RowScope ones go
 * in row-scoped slots, LazyItemScope ones go in lazy lists, and plain ones have no scope
 * requirement. The fields are vars, so reassigning one changes what every later reader renders.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

// Shared, non-capturing composable lambdas of the storage filter screen.
object `ComposableSingletons$StorageFiltersKt` {
    internal var `lambda$1348556904`: @Composable () -> Unit = {
Button(onClick = {}) {
Text(fc("storage_filters"))
}
    }

    internal var `lambda$431928487`: @Composable RowScope.() -> Unit = {
Text(fc("cancel"))
    }

    internal var `lambda$128547999`: @Composable RowScope.() -> Unit = {
TextButton(onClick = {}) {
Text(fc("clear"))
}
    }

    internal var `lambda$1468506153`: @Composable LazyItemScope.() -> Unit = {
Card {
Text(fc("storage_filters"))
}
    }

    internal var `lambda$2017183559`: @Composable LazyItemScope.() -> Unit = {
Text(fc("storage_filter_invalid"), color = P.danger)
    }
    /**
     * This draws the same Button-wrapped storage_filters label as lambda$1348556904, but as its
     * own field, so reassigning one leaves the others unchanged.
     */
    internal var `lambda$_1897863274`: @Composable () -> Unit = {
Button(onClick = {}) {
Text(fc("storage_filters"))
}
    }
    internal var `lambda$_1352642612`: @Composable RowScope.() -> Unit = {
Text(fc("cancel"))
    }
    internal var `lambda$_1014652379`: @Composable RowScope.() -> Unit = {
TextButton(onClick = {}) {
Text(fc("clear"))
}
    }
    internal var `lambda$_1792771066`: @Composable LazyItemScope.() -> Unit = {
Card {
Text(fc("storage_filters"))
}
    }
    internal var `lambda$_1007414937`: @Composable () -> Unit = {
Button(onClick = {}) {
Text(fc("storage_filters"))
}
    }
    internal var `lambda$_1791486896`: @Composable () -> Unit = {
Button(onClick = {}) {
Text(fc("storage_filters"))
}
    }
}
