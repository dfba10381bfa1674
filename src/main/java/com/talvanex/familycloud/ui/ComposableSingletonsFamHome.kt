package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Capture-free composable lambdas of the home screen, named after their compose group keys. A
// Kotlin name: the compiler makes ComposableSingletons$FamHomeKt itself for FamHome.kt's lambdas.
object ComposableSingletonsFamHome {
    /**
     * The LazyItemScope receiver limits this to lazy list item content. The object holds one
     * instance for all recompositions.
     */
    internal val appsTitle: @Composable LazyItemScope.() -> Unit = { Kicker(text = fc("home_spaces")) }

    internal val noTiles: @Composable LazyItemScope.() -> Unit = { Text(text = fc("home_no_tiles"), style = FcType.body, color = p.textSecondary) }

    internal val `lambda$1426926028`: @Composable RowScope.() -> Unit = { Text(fc("home_see_all")) }

    /**
     * This icon has a description, so screen readers announce it. A null description would hide it
     * from them.
     */
    internal val `lambda$2025034808`: @Composable () -> Unit = { Icon(imageVector = FcIcons.back, contentDescription = fc("back")) }
}

// The apps section heading and its empty placeholder, as FamHomeBackdrop names them.
@Composable internal fun LazyItemScope.AppsTitle() = ComposableSingletonsFamHome.appsTitle(this)
@Composable internal fun LazyItemScope.NoTiles() = ComposableSingletonsFamHome.noTiles(this)
