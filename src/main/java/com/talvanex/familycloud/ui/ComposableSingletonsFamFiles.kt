/*
 * Holds the files screen's fixed composable lambdas, each created once as a val on a singleton
 * object so every call site passes the same instance instead of building a new lambda on each
 * recomposition. Receiver types limit where each can run: RowScope ones fill row slots such as
 * button content, LazyItemScope ones run as lazy list items, and plain ones fill unscoped slots.
 * The private extensions below map the icon, colour and style names these lambdas use onto
 * Material icons and the app's Palette and FcType members.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvanex.familycloud.R

// Capture-free composable lambdas of the files screen, named after their compose group keys. A
// Kotlin name: the compiler makes ComposableSingletons$FamFilesKt itself for FamFiles.kt's lambdas.
object ComposableSingletonsFamFiles {
    /**
     * The RowScope receiver means this can only be invoked inside a row content slot, such as a
     * button's content lambda, not as a free-standing composable.
     */
    internal val `lambda$-1126893661`: @Composable RowScope.() -> Unit = { Kicker(text = fc("fs_locations")) }

    /**
     * A null contentDescription marks this 14.dp icon as decorative, so accessibility services
     * skip it and rely on the neighbouring label text.
     */
    internal val `lambda$626174883`: @Composable RowScope.() -> Unit = { Icon(imageVector = FcIcons.add, contentDescription = null, modifier = Modifier.size(14.dp)) }

    internal val `lambda$-1393306095`: @Composable () -> Unit = { Text(fc("fs_add_location")) }

    /**
     * Unlike the add icon, this one carries a content description, so screen readers still
     * announce it when no text label sits beside it.
     */
    internal val `lambda$2066127368`: @Composable () -> Unit = { Icon(imageVector = FcIcons.refresh, contentDescription = fc("fs_rescan_desc")) }

    internal val `lambda$-2059588343`: @Composable () -> Unit = { Text("") }

    internal val `lambda$-1890336758`: @Composable () -> Unit = { Icon(imageVector = FcIcons.insertDriveFile, contentDescription = null, tint = p.wPrimary(), modifier = Modifier.size(18.dp)) }

    internal val `lambda$-704291028`: @Composable () -> Unit = { Text("") }

    internal val `lambda$-1394338537`: @Composable () -> Unit = { Text("") }

    internal val `lambda$1129737167`: @Composable () -> Unit = { Text("") }

    internal val `lambda$-1384292086`: @Composable () -> Unit = { Text("") }

    internal val `lambda$-938546214`: @Composable () -> Unit = { Text("") }

    internal val `lambda$-1694935048`: @Composable () -> Unit = { Text(fc("move_tile_title")) }

    /**
     * FcType.mono is the private extension at the bottom, so this text gets the meta style in the
     * PlexMono font.
     */
    internal val `lambda$24726953`: @Composable () -> Unit = { Text(fc("move_tile_mailbox_hint"), style = FcType.mono) }

    internal val `lambda$-1378269924`: @Composable () -> Unit = { Text(fc("cancel_btn")) }

    internal val `lambda$1120663813`: @Composable () -> Unit = { Text(fc("move_btn")) }

    internal val `lambda$-362236139`: @Composable () -> Unit = { Text(fc("fc_mount_home")) }

    /**
     * The icon sizes vary by role: 14.dp icons sit beside small labels, 16.dp icons are the
     * per-row actions below, and the 26.dp folder-open icon is the largest.
     */
    internal val `lambda$-632737282`: @Composable RowScope.() -> Unit = { Icon(imageVector = FcIcons.folder, contentDescription = null, tint = p.wAccent(), modifier = Modifier.size(14.dp)) }

    internal val `lambda$693486809`: @Composable RowScope.() -> Unit = { Kicker(text = fc("th_name")) }

    internal val `lambda$-374660939`: @Composable RowScope.() -> Unit = { Kicker(text = fc("fs_pool")) }

    internal val `lambda$-2102557152`: @Composable () -> Unit = { Text("") }

    internal val `lambda$2021867645`: @Composable () -> Unit = { Icon(imageVector = FcIcons.folderOpen, contentDescription = null, tint = p.wMuted(), modifier = Modifier.size(26.dp)) }

    internal val `lambda$460888794`: @Composable () -> Unit = { Icon(imageVector = FcIcons.insertDriveFile, contentDescription = "", tint = p.wSubtle(), modifier = Modifier.size(18.dp)) }

    internal val `lambda$1797533441`: @Composable RowScope.() -> Unit = { Icon(imageVector = FcIcons.encryption, contentDescription = null, tint = p.wPrimary(), modifier = Modifier.size(12.dp)) }

    /**
     * These action icons get their descriptions through stringResource and R.string, while the
     * other lambdas use fc for their text.
     */
    internal val `lambda$925169886`: @Composable RowScope.() -> Unit = { Icon(imageVector = FcIcons.share, contentDescription = stringResource(R.string.action_share), tint = p.wMuted(), modifier = Modifier.size(16.dp)) }

    internal val `lambda$-2129785858`: @Composable RowScope.() -> Unit = { Icon(imageVector = FcIcons.download, contentDescription = stringResource(R.string.action_download), tint = p.wMuted(), modifier = Modifier.size(16.dp)) }

    internal val `lambda$-1354100843`: @Composable RowScope.() -> Unit = { Icon(imageVector = FcIcons.edit, contentDescription = stringResource(R.string.rename_title), tint = p.wSubtle(), modifier = Modifier.size(16.dp)) }

    internal val `lambda$-2054183298`: @Composable RowScope.() -> Unit = { Icon(imageVector = FcIcons.moveTo, contentDescription = "move", tint = p.wSubtle(), modifier = Modifier.size(16.dp)) }

    internal val `lambda$1999086685`: @Composable RowScope.() -> Unit = { Icon(imageVector = FcIcons.trash, contentDescription = stringResource(R.string.action_delete), tint = p.wSubtle(), modifier = Modifier.size(16.dp)) }

    /**
     * The 11.sp font size keeps these button labels smaller than the default text size of the
     * surrounding row.
     */
    internal val `lambda$1723308993`: @Composable RowScope.() -> Unit = { Text(fc("fc_btn_share"), fontSize = 11.sp) }

    internal val `lambda$823406892`: @Composable RowScope.() -> Unit = { Text(fc("fc_btn_download_a"), fontSize = 11.sp) }

    internal val `lambda$1332185706`: @Composable RowScope.() -> Unit = { Text(fc("fc_step_out"), fontSize = 11.sp) }

    /**
     * Its LazyItemScope receiver means it runs as an item inside a lazy list, unlike the RowScope
     * lambdas around it.
     */
    internal val `lambda$-20343464`: @Composable LazyItemScope.() -> Unit = { Text(fc("recycle_kicker")) }

    internal val `lambda$-736686383`: @Composable RowScope.() -> Unit = { Text(fc("recycle_select_all")) }
}

// The names these lambdas use for icons, colours and the mono style, pointed at the app's own:
// FcIcons draws its few icons itself, and Material's stand in for the rest.
private val FcIcons.add: ImageVector get() = Icons.Filled.Add
/**
 * These are custom getters, so each read evaluates the right-hand side again rather than caching
 * it; refresh resolves to FcIcons' own reload member.
 */
private val FcIcons.refresh: ImageVector get() = reload
private val FcIcons.insertDriveFile: ImageVector get() = Icons.Filled.InsertDriveFile
private val FcIcons.folder: ImageVector get() = Icons.Filled.Folder
private val FcIcons.folderOpen: ImageVector get() = Icons.Filled.FolderOpen
/**
 * encryption resolves to FcIcons' own lock member rather than a Material icon.
 */
private val FcIcons.encryption: ImageVector get() = lock
private val FcIcons.edit: ImageVector get() = Icons.Filled.Edit
private val FcIcons.moveTo: ImageVector get() = Icons.Filled.DriveFileMove
/**
 * Each colour name maps onto one Palette member; for example, wPrimary tints icons with accentOn
 * and wSubtle with textSecondary.
 */
private fun Palette.wPrimary() = accentOn
private fun Palette.wAccent() = accentFill
private fun Palette.wMuted() = muted
private fun Palette.wSubtle() = textSecondary
/**
 * This getter copies the meta style with only fontFamily changed, so meta itself stays unchanged
 * and each read yields a fresh style.
 */
private val FcType.mono get() = meta.copy(fontFamily = PlexMono)
