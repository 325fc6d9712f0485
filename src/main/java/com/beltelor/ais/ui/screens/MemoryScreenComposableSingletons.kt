/*
 * Keeps the memory screen's fixed icons and Chinese labels as Compose lambdas held in one object,
 * so each lambda is built once when the object initializes and the same instance is passed on
 * every call. Two top-level composables draw the edit and delete icons by invoking the stored
 * lambdas.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MemoryScreenComposableSingletons {
    val editIcon: @Composable (() -> Unit) = {
        Icon(Icons.Outlined.Edit, "编辑")
    }

    val deleteIcon: @Composable (() -> Unit) = {
        Icon(Icons.Outlined.Delete, "删除")
    }

    /**
     * The RowScope receiver matches Material3 button content slots, so these labels can be passed
     * straight to a button.
     */
    val doneText: @Composable RowScope.() -> Unit = {
        Text("完成")
    }

    val searchText: @Composable RowScope.() -> Unit = {
        Text("搜索")
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val searchLabel: @Composable (() -> Unit) = {
        Text("搜索记忆")
    }

    val deleteText: @Composable RowScope.() -> Unit = {
        Text("删除")
    }

    /**
     * No receiver here, so these fit plain () -> Unit slots such as a dialog's title and text.
     */
    val deleteMemoryMessage: @Composable (() -> Unit) = {
        Text("删除后 AIS 不会再使用这条记忆。")
    }

    val deleteMemoryTitle: @Composable (() -> Unit) = {
        Text("删除这条记忆？")
    }

    val cancelEditText: @Composable RowScope.() -> Unit = {
        Text("取消编辑")
    }
}

/**
 * Invokes the stored lambda within the caller's composition.
 */
@Composable
internal fun EditIcon() = MemoryScreenComposableSingletons.editIcon()

@Composable
internal fun DeleteIcon() = MemoryScreenComposableSingletons.deleteIcon()
