package com.talvanex.familycloud.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.talvanex.familycloud.core.Me

/**
 * Lazy list item that shows the home tips card and wires its tip actions and seen-tracking.
 */
class HomeTipsItem(
    private val me: Me,
    private val style: FamStyle,
    private val preview: Boolean,
    private val can: (Destination) -> Boolean,
    private val navigate: (Destination) -> Unit,
    private val sheet: MutableState<Boolean>,
    private val overlay: MutableState<String?>,
    private val upload: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    private val admin: (String?) -> Unit,
    private val context: Context,
    private val vm: AppViewModel,
    private val changeStyle: ((FamStyle) -> Unit)?,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C108@6283L187,110@6472L96,108@6249L319:FamHome.kt#sewvt4")
        // The body is skipped only when the flags masked with 0x11 equal 16 and the composer is
        // skipping.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1752536007,
                    changed,
                    -1,
                    "com.talvanex.familycloud.ui.FamHome.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FamHome.kt:108)"
                )
            }
            HomeTips(
                me = me,
                style = style,
                isPreview = preview,
                can = can,
                action = run {
                    // Each replace group must be closed by its matching endReplaceGroup before the
                    // next one starts.
                    composer.startReplaceGroup(-1224400529)
                    sourceInformation(composer, "CC(remember):FamHome.kt#9igjgp")
                    // The non-short-circuit `or` makes every changed() call run each time, so the
                    // stored value for each input stays current. If any one of these inputs
                    // changes, the remembered action is rebuilt.
                    val inputsChanged = composer.changed(navigate) or
                        composer.changed(sheet) or
                        composer.changed(preview) or
                        composer.changed(overlay) or
                        composer.changedInstance(upload) or
                        composer.changed(admin) or
                        composer.changedInstance(context) or
                        composer.changedInstance(vm)
                    val remembered = composer.rememberedValue()
                    // The remembered action is reused only when no input changed and a value was
                    // stored before.
                    val tipAction = if (!(inputsChanged || remembered == Composer.Companion.Empty)) {
                        remembered as Function1<String, Unit>
                    } else {
                        // Tips that open a screen navigate there; the rest run the home action
                        val runTip: (String) -> Unit = { key ->
                            when (key) {
                                "hidden" -> navigate(Destination.PHOTOS)
                                "search" -> navigate(Destination.PHOTOS)
                                "album" -> navigate(Destination.PHOTOS)
                                "books" -> navigate(Destination.BOOKS)
                                else -> famAct(preview, upload, admin, context, vm, sheet, overlay, key)
                            }
                        }
                        composer.updateRememberedValue(runTip)
                        runTip
                    }
                    composer.endReplaceGroup()
                    tipAction
                },
                onSeen = run {
                    composer.startReplaceGroup(-1633490746)
                    sourceInformation(composer, "CC(remember):FamHome.kt#9igjgp")
                    // The seen handler is rebuilt whenever changeStyle or style changes, so it
                    // never appends to an old style.
                    val inputsChanged = composer.changed(changeStyle) or composer.changedInstance(style)
                    val remembered = composer.rememberedValue()
                    val markSeen = if (!(inputsChanged || remembered == Composer.Companion.Empty)) {
                        remembered as Function1<String, Unit>
                    } else {
                        // Records the tip as seen in the style
                        val addSeen: (String) -> Unit = { key ->
                            if (changeStyle != null) {
                                // Appending and then calling distinct keeps the first occurrence
                                // of each key. For example, ["a","b"] plus "a" stays ["a","b"].
                                // When changeStyle is null, nothing is recorded.
                                changeStyle.invoke(
                                    style.copy(homeTipsSeen = style.homeTipsSeen.plus(key).distinct())
                                )
                            }
                        }
                        composer.updateRememberedValue(addSeen)
                        addSeen
                    }
                    composer.endReplaceGroup()
                    markSeen
                },
                composer = composer,
                changed = 0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
