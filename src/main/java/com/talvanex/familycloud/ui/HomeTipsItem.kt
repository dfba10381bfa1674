/*
 * Shows the home tips card inside a lazy list item and sets what a tip does when opened or seen.
 * Opening a tip is routed by its key: hidden, search and album open the photos screen, books opens
 * the books screen, and any other key goes to act with the upload launcher, admin callback,
 * context, view model and the shared sheet and overlay states. Marking a tip seen builds a new
 * style and passes it to changeStyle.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState

import com.talvanex.familycloud.core.Me

class HomeTipsItem(
    private val me: Me,
    private val style: FamStyle,
    private val preview: Boolean,
    private val can: (Destination) -> Boolean,
    private val navigate: (Destination) -> Unit,
    private val sheet: MutableState<Boolean>,
    private val overlay: MutableState<String>,
    private val upload: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    private val admin: (String) -> Unit,
    private val context: Context,
    private val vm: AppViewModel,
    private val changeStyle: ((FamStyle) -> Unit)?,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        HomeTips(
            me = me,
            style = style,
            preview = preview,
            destinationAllowed = can,
            // If any one of these inputs changes, the remembered action is rebuilt.
            onOpen = remember(navigate, sheet, preview, overlay, upload, admin, context, vm) {
                // Tips that open a screen navigate there; the rest run the home action
                { key: String ->
                    when (key) {
                        "hidden" -> navigate(Destination.PHOTOS)
                        "search" -> navigate(Destination.PHOTOS)
                        "album" -> navigate(Destination.PHOTOS)
                        "books" -> navigate(Destination.BOOKS)
                        else -> act(preview, upload, admin, context, vm, sheet, overlay, key)
                    }
                }
            },
            onSeen = remember(changeStyle, style) {
                // Records the tip as seen in the style
                { key: String ->
                    if (changeStyle != null) {
                        // With no changeStyle, nothing is recorded. distinct keeps each key once,
                        // so a seen list of [a] plus a becomes [a, a] and then [a], and the
                        // style's contents stay the same.
                        changeStyle.invoke(
                            style.copy(homeTipsSeen = style.homeTipsSeen.plus(key).distinct())
                        )
                    }
                }
            },
        )
    }
}

/**
 * Extension form for list builders: it builds a new wrapper on each call and invokes it with the
 * current item scope.
 */
@Composable internal fun LazyItemScope.TipsItem(
    me: Me, style: FamStyle, preview: Boolean, can: (Destination) -> Boolean, navigate: (Destination) -> Unit,
    sheet: MutableState<Boolean>, overlay: MutableState<String>, upload: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    admin: (String) -> Unit, context: Context, vm: AppViewModel, changeStyle: ((FamStyle) -> Unit)?,
) = HomeTipsItem(me, style, preview, can, navigate, sheet, overlay, upload, admin, context, vm, changeStyle)(this)
