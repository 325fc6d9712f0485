/*
 * Holds fixed pieces of the task screen's UI as composable lambdas stored in fields, so each piece
 * is built once and the same instance can be passed wherever a slot lambda is expected. The
 * receiver types match where each piece goes: LazyItemScope for list items, RowScope for button
 * labels, and no receiver for icons and dialog text. None of the pieces take parameters or hold
 * state, so they look the same on every call except for theme colours. Those colours are read from
 * MaterialTheme when a lambda is invoked, so they follow whatever theme surrounds the call site.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.beltelor.ais.ui.components.AISCard
import com.beltelor.ais.ui.theme.AISAccent
import com.beltelor.ais.ui.theme.AISMuted

internal object ComposableSingletonsTasksScreenKt {
    /**
     * A 24 dp tall gap placed as a list item; it sets only height, so its width is left to the
     * list.
     */
    @JvmField
    val listSpacer: @Composable() (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(24.dp)) }

    /**
     * Empty-state card shown as a list item; its inner column repeats the layout of
     * emptyTasksContent, so edits to one leave the two out of step.
     */
    @JvmField
    val emptyTasksItem: @Composable() (LazyItemScope.() -> Unit) = {
        AISCard(
            modifier = Modifier.fillMaxWidth(),
            content = {
                Column(
                    modifier = Modifier.padding(44.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The null description makes accessibility services skip the icon, so the two
                    // texts below carry the whole message.
                    Icon(
                        imageVector = Icons.Outlined.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(38.dp),
                        tint = AISAccent
                    )
                    Text("还没有创作任务", fontWeight = FontWeight.Bold)
                    Text("点击下方醒目的创作按钮，开始生成第一份产品视觉。", color = AISMuted)
                }
            }
        )
    }

    /**
     * The same empty-state column without the card or list receiver, so it can be dropped into any
     * plain content slot.
     */
    @JvmField
    val emptyTasksContent: @Composable() () -> Unit = {
        Column(
            modifier = Modifier.padding(44.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Outlined.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(38.dp),
                tint = AISAccent
            )
            Text("还没有创作任务", fontWeight = FontWeight.Bold)
            Text("点击下方醒目的创作按钮，开始生成第一份产品视觉。", color = AISMuted)
        }
    }

    @JvmField
    val refreshIcon: @Composable() () -> Unit = { Icon(imageVector = Icons.Outlined.Refresh, contentDescription = "刷新") }

    @JvmField
    val closeIcon: @Composable() () -> Unit = { Icon(imageVector = Icons.Outlined.Close, contentDescription = "关闭") }

    /**
     * The error tint is read at composition, so it follows the active colour scheme, and
     * deleteText uses the same colour so the icon and the label match.
     */
    @JvmField
    val deleteIcon: @Composable() () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = "删除",
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Title for the delete confirmation, paired with the message below, which warns that deletion
     * cannot be undone.
     */
    @JvmField
    val deleteTaskTitle: @Composable() () -> Unit = { Text("删除任务？") }

    @JvmField
    val deleteTaskMessage: @Composable() () -> Unit = { Text("删除后将不再出现在任务列表中，此操作不可撤销。") }

    /**
     * The RowScope receiver fits Material 3 button content slots, so this and deleteText can be
     * passed directly as button labels.
     */
    @JvmField
    val cancelText: @Composable() (RowScope.() -> Unit) = { Text("取消") }

    @JvmField
    val deleteText: @Composable() (RowScope.() -> Unit) = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }
}
