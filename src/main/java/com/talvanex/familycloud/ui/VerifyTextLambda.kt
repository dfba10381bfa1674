/*
 * Shows the verify label inside a row, invoked as VerifyTextLambda(scope) through the operator
 * invoke.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object VerifyTextLambda {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(fc("verify"))
    }
}
