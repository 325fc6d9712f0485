/*
 * Holds one shared instance of each fixed piece of account-screen UI: button labels, dialog titles
 * and messages, and outlined icons. Callers can pass the same lambda object to a slot on every
 * recomposition instead of building a new one. Each value is made by composableLambdaInstance with
 * its own integer key and then cast to a plain function type. Button-style labels take a RowScope
 * receiver and become Function3; titles, messages and icons become Function2. Most icons are
 * tinted AISAccent, while logoutIcon uses AISMuted and deleteForeverIcon uses the theme's error
 * color.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Cached
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Policy
import androidx.compose.material.icons.outlined.Redeem
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltelor.ais.ui.theme.AISAccent
import com.beltelor.ais.ui.theme.AISMuted

/**
 * Being a Kotlin object, its vals are all initialized together on first access, so every later
 * read of a field returns the same lambda for the life of the process. The suppression covers the
 * as-casts that end each declaration.
 */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsAccountScreen {

    /**
     * The integer is passed to composableLambdaInstance as the lambda's group key. The RowScope
     * receiver lets these text-only lambdas fill row-scoped content slots. The Composer and Int parameters in the cast let callers invoke them as plain
     * functions.
     */
    internal val loginText = composableLambdaInstance(1269360373, false) @Composable { _: RowScope ->
        Text("登录")
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row-scoped label reading "取消" (Cancel). When adding an entry, give it a key not already used
     * in this object; every current key is distinct.
     */
    internal val cancelText = composableLambdaInstance(1875545853, false) @Composable { _: RowScope ->
        Text("取消")
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * This short "退出" label is row-scoped, while logoutTitle below asks "退出登录？" (Log out?) as a
     * plain Function2.
     */
    internal val logoutText = composableLambdaInstance(1387498747, false) @Composable { _: RowScope ->
        Text("退出")
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * This shares its text with cancelText but has its own key, so each usage keeps a
     * separate instance.
     */
    internal val deleteCancelText = composableLambdaInstance(-308061210, false) @Composable { _: RowScope ->
        Text("取消")
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Reads MaterialTheme.colorScheme.error at composition time, so the label follows the active
     * color scheme and matches deleteForeverIcon's tint.
     */
    internal val confirmDeleteText = composableLambdaInstance(-1169894812, false) @Composable { _: RowScope ->
        Text("确认删除", color = MaterialTheme.colorScheme.error)
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row-scoped "完成" (Done) label.
     */
    internal val doneText = composableLambdaInstance(1353006099, false) @Composable { _: RowScope ->
        Text("完成")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val redeemIcon = composableLambdaInstance(353028003, false) @Composable {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it and any adjacent text must carry the meaning.
        Icon(
            imageVector = Icons.Outlined.Redeem,
            contentDescription = null,
            tint = AISAccent
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Without a RowScope receiver, this title fits slots typed as plain composable functions,
     * unlike the Function3 labels above.
     */
    internal val logoutTitle = composableLambdaInstance(-586678142, false) @Composable {
        Text("退出登录？")
    } as Function2<Composer, Int, Unit>

    internal val folderIcon = composableLambdaInstance(608421916, false) @Composable {
        // Like the other accent icons here, it passes only an image and a tint, so size and
        // placement come from the slot it is put in.
        Icon(
            imageVector = Icons.Outlined.FolderOpen,
            contentDescription = null,
            tint = AISAccent
        )
    } as Function2<Composer, Int, Unit>

    internal val creditCardIcon = composableLambdaInstance(720330138, false) @Composable {
        // Decorative accent icon; the card meaning must come from accompanying text.
        Icon(
            imageVector = Icons.Outlined.CreditCard,
            contentDescription = null,
            tint = AISAccent
        )
    } as Function2<Composer, Int, Unit>

    internal val supportIcon = composableLambdaInstance(-975908521, false) @Composable {
        // Decorative accent icon for a support entry.
        Icon(
            imageVector = Icons.Outlined.SupportAgent,
            contentDescription = null,
            tint = AISAccent
        )
    } as Function2<Composer, Int, Unit>

    internal val personIcon = composableLambdaInstance(-1483107621, false) @Composable {
        // Unpadded person icon; compare paddedPersonIcon for the spaced variant.
        Icon(
            imageVector = Icons.Outlined.Person,
            contentDescription = null,
            tint = AISAccent
        )
    } as Function2<Composer, Int, Unit>

    internal val logoutIcon = composableLambdaInstance(1595283875, false) @Composable {
        // AISMuted is used here instead of AISAccent; no other icon in this object has that tint.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.Logout,
            contentDescription = null,
            tint = AISMuted
        )
    } as Function2<Composer, Int, Unit>

    internal val descriptionIcon = composableLambdaInstance(-1610207530, false) @Composable {
        Icon(
            imageVector = Icons.Outlined.Description,
            contentDescription = null,
            tint = AISAccent
        )
    } as Function2<Composer, Int, Unit>

    internal val businessIcon = composableLambdaInstance(1623191028, false) @Composable {
        Icon(
            imageVector = Icons.Outlined.Business,
            contentDescription = null,
            tint = AISAccent
        )
    } as Function2<Composer, Int, Unit>

    internal val cachedIcon = composableLambdaInstance(-1681572450, false) @Composable {
        Icon(
            imageVector = Icons.Outlined.Cached,
            contentDescription = null,
            tint = AISAccent
        )
    } as Function2<Composer, Int, Unit>

    internal val logoutMessage = composableLambdaInstance(1804829059, false) @Composable {
        // The message says local login credentials will be cleared. It is display text only, and
        // nothing in this object clears anything.
        Text("本机的登录凭证会被清除。")
    } as Function2<Composer, Int, Unit>

    internal val deleteForeverIcon = composableLambdaInstance(1962586010, false) @Composable {
        // The error tint is read from the theme when composed, so it changes with the color scheme
        // rather than being fixed like AISAccent.
        Icon(
            imageVector = Icons.Outlined.DeleteForever,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error
        )
    } as Function2<Composer, Int, Unit>

    internal val infoIcon = composableLambdaInstance(-2037477259, false) @Composable {
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            tint = AISAccent
        )
    } as Function2<Composer, Int, Unit>

    internal val policyIcon = composableLambdaInstance(2050460757, false) @Composable {
        Icon(
            imageVector = Icons.Outlined.Policy,
            contentDescription = null,
            tint = AISAccent
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Same icon as personIcon, with 15.dp padding inside its own bounds. Keep the two
     * separate where the spacing must differ.
     */
    internal val paddedPersonIcon = composableLambdaInstance(2105084229, false) @Composable {
        // The padding is applied inside the icon's modifier, so it enlarges the icon's own
        // footprint instead of adding space outside it.
        Icon(
            imageVector = Icons.Outlined.Person,
            contentDescription = null,
            modifier = Modifier.padding(15.dp),
            tint = AISAccent
        )
    } as Function2<Composer, Int, Unit>

    internal val languageIcon = composableLambdaInstance(-2108842179, false) @Composable {
        Icon(
            imageVector = Icons.Outlined.Language,
            contentDescription = null,
            tint = AISAccent
        )
    } as Function2<Composer, Int, Unit>

    internal val closeIcon = composableLambdaInstance(154024532, false) @Composable {
        // This is the only icon here with a non-null description, "关闭" (Close), and with no tint.
        // Icon therefore falls back to its default tint taken from the current content color.
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "关闭"
        )
    } as Function2<Composer, Int, Unit>

    internal val deleteAccountTitle = composableLambdaInstance(21659691, false) @Composable {
        // Dialog title asking whether to permanently delete the account.
        Text("永久删除账号？")
    } as Function2<Composer, Int, Unit>

    internal val deleteAccountMessage = composableLambdaInstance(452576492, false) @Composable {
        // The retention wording about payment and compliance records is user-facing text; this
        // lambda only displays it and enforces no behavior.
        Text(
            "这会删除登录身份以及主要项目、素材和生成内容。支付与合规记录可能按法律要求最小化保留。"
        )
    } as Function2<Composer, Int, Unit>
}
