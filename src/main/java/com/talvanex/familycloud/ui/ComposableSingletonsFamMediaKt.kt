/*
 * Holds ready-made composable lambdas, each created once when the object is first used and shared
 * by every caller, for passing into Compose slot parameters. They fall into three groups: full
 * TopAppBar layouts for the manage screen, single Text labels, and item bodies for lazy lists and
 * grids. The TopAppBar variants differ only in whether they have a back-style navigation button, a
 * trailing retry, add or options action, and custom colors. The lambdas capture nothing and hold
 * no state, so they can be reused in any order. Visible text comes from fc with keys such as
 * "manage_title", "retry", "empty", "cancel" and "tracked_titles", except where a literal string
 * is used.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The opt-in is needed to call TopAppBar and TopAppBarDefaults, which Material3 marks as
 * ExperimentalMaterial3Api.
 */
@Suppress("ktlint:standard:function-naming")
@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsFamMediaKt {
    /**
     * This has no receiver, so unlike the LazyItemScope versions below it fits any plain () ->
     * Unit slot.
     */
    internal val lambda1561672558: @Composable () -> Unit = @Composable {
        Text(text = fc(key = "empty"))
    }

    /**
     * This bar has a title and a trailing "retry" text button, and no navigation button.
     */
    internal val lambdaMinus302723419: @Composable () -> Unit =
        @Composable {
            TopAppBar(
                title = { Text(fc(key = "manage_title")) },
                actions = {
                    TextButton(onClick = {}) {
                        Text(text = fc(key = "retry"))
                    }
                },
            )
        }

    /**
     * This bar has a title and a leading button whose text puts a left arrow before the
     * "tracked_titles" string.
     */
    internal val lambda982339110: @Composable () -> Unit = @Composable {
        TopAppBar(
            title = { Text(fc(key = "manage_title")) },
            navigationIcon = {
                TextButton(onClick = {}) {
                    Text(text = "← ${fc(key = "tracked_titles")}")
                }
            },
        )
    }

    /**
     * This is the smallest bar variant: a title only, with no navigation or actions.
     */
    internal val manageTopBar: @Composable () -> Unit = @Composable {
        TopAppBar(title = { Text(fc(key = "manage_title")) })
    }

    /**
     * The RowScope receiver matches the content slot of TextButton and Button, so this can be
     * passed straight in as button content; lambdaMinus837816463 has the same body.
     */
    internal val lambdaMinus376052741: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = fc(key = "retry"))
        }

    /**
     * The LazyItemScope receiver lets this be passed as the content of an item in a LazyColumn or
     * LazyRow.
     */
    internal val lambdaMinus2098761862: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(text = fc(key = "empty"))
        }

    internal val lambdaMinus837816463: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = fc(key = "retry"))
        }

    /**
     * A top-level cancelLabel also exists in this package; this one is reached through the object
     * name, so the two do not clash.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = fc(key = "cancel"))
        }

    /**
     * This bar combines both controls: the arrow back button on the left and "retry" on the right.
     */
    internal val lambda2002701066: @Composable () -> Unit =
        @Composable {
            TopAppBar(
                title = { Text(fc(key = "manage_title")) },
                navigationIcon =
                    {
                        TextButton(onClick = {}) {
                            Text(text = "← ${fc(key = "tracked_titles")}")
                        }
                    },
                actions = {
                    TextButton(onClick = {}) {
                        Text(text = fc(key = "retry"))
                    }
                },
            )
        }

    /**
     * This is the arrow label by itself, for use as content inside a caller's own TextButton.
     */
    internal val backToTrackedLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = "← ${fc(key = "tracked_titles")}")
        }

    internal val addMediaLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = fc(key = "add_media"))
        }

    /**
     * This is the only bar that sets colors: a primaryContainer background with onPrimaryContainer
     * for the title, navigation and action content, so they keep contrast in light and dark
     * schemes.
     */
    internal val lambda1257612963: @Composable () -> Unit =
        @Composable {
            TopAppBar(
                title = { Text(fc(key = "manage_title")) },
                navigationIcon =
                    {
                        TextButton(onClick = {}) {
                            Text(text = "← ${fc(key = "tracked_titles")}")
                        }
                    },
                actions = {
                    IconButton(onClick = {}) {
                        // The "Options" content description is what accessibility services
                        // announce for the icon-only button.
                        Icon(
                            imageVector = Icons.Filled.MoreVert,
                            contentDescription = "Options",
                        )
                    }
                },
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                        titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                        navigationIconContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                        actionIconContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    ),
            )
        }

    /**
     * This is the back-button-only variant, the same layout as lambda982339110.
     */
    internal val lambdaMinus1344918950: @Composable () -> Unit =
        @Composable {
            TopAppBar(
                title = { Text(fc(key = "manage_title")) },
                navigationIcon =
                    {
                        TextButton(onClick = {}) {
                            Text(text = "← ${fc(key = "tracked_titles")}")
                        }
                    },
            )
        }

    /**
     * Here the trailing action reads "add_media" instead of "retry".
     */
    internal val lambdaMinus1707911100: @Composable () -> Unit =
        @Composable {
            TopAppBar(
                title = { Text(fc(key = "manage_title")) },
                actions = {
                    TextButton(onClick = {}) {
                        Text(fc(key = "add_media"))
                    }
                },
            )
        }

    /**
     * This has the same layout as lambda2002701066: back button plus a "retry" action.
     */
    internal val lambdaMinus849694475: @Composable () -> Unit =
        @Composable {
            TopAppBar(
                title = { Text(fc(key = "manage_title")) },
                navigationIcon = {
                    TextButton(onClick = {}) {
                        Text(text = "← ${fc(key = "tracked_titles")}")
                    }
                },
                actions = {
                    TextButton(onClick = {}) {
                        Text(fc(key = "retry"))
                    }
                },
            )
        }

    /**
     * This is identical in layout to lambdaMinus849694475.
     */
    internal val lambda1849186860: @Composable () -> Unit =
        @Composable {
            TopAppBar(
                title = { Text(fc(key = "manage_title")) },
                navigationIcon = {
                    TextButton(onClick = {}) {
                        Text(text = "← ${fc(key = "tracked_titles")}")
                    }
                },
                actions = {
                    TextButton(onClick = {}) {
                        Text(fc(key = "retry"))
                    }
                },
            )
        }

    internal val lambdaMinus395896705: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = "← ${fc(key = "tracked_titles")}")
        }

    /**
     * This uses a literal string instead of the "add_media" key, as lambda1487434224 does.
     */
    internal val lambda2005538929: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = "Add Media")
        }

    /**
     * This is LazyItemScope content, like lambdaMinus2098761862.
     */
    internal val lambda1832064450: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(text = fc(key = "empty"))
        }

    internal val lambdaMinus1230234887: @Composable RowScope.() -> Unit =
        @Composable {
            Text("← ${fc(key = "tracked_titles")}")
        }

    internal val lambda516238164: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = fc(key = "cancel"))
        }

    /**
     * For grid cells, the "empty" text sits in a full-width card with 16dp inner padding, so it
     * spans the cell width.
     */
    internal val lambda1419397835: @Composable LazyGridItemScope.() -> Unit =
        @Composable {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(fc(key = "empty"))
                }
            }
        }

    internal val lambdaMinus406899662: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = fc(key = "add_media"))
        }

    internal val lambda1487434224: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = "Add Media")
        }

    /**
     * This icon-only add button has no Row receiver, so it fits plain slots; its "Add Media"
     * description is announced by screen readers.
     */
    internal val lambdaMinus1861349429: @Composable () -> Unit =
        @Composable {
            IconButton(onClick = {}) {
                Icon(imageVector = Icons.Filled.Add, contentDescription = "Add Media")
            }
        }

    internal val lambdaMinus1785596464: @Composable () -> Unit =
        @Composable {
            // This bar uses "app_title" instead of "manage_title", for screens outside management.
            TopAppBar(title = { Text(fc(key = "app_title")) })
        }
}
