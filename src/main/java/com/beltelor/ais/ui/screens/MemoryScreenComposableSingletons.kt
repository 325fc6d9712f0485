package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once and shared, so every composable handed one gets the same instance on
 * each recomposition.
 */
internal object MemoryScreenComposableSingletons {
    /**
     * The second argument is the icon's content description, which accessibility services read
     * aloud.
     */
    val lambda1377653027: @Composable (() -> Unit) = {
        Icon(Icons.Outlined.Edit, "编辑")
    }

    val lambda27323526: @Composable (() -> Unit) = {
        Icon(Icons.Outlined.Delete, "删除")
    }

    /**
     * RowScope receivers fit row slots such as button content; the plain lambdas fit untyped slots
     * like titles or icons.
     */
    val lambda1871864106: @Composable RowScope.() -> Unit = {
        Text("完成")
    }

    val lambda1301119983: @Composable RowScope.() -> Unit = {
        Text("搜索")
    }

    val lambda517644325: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val lambda224577681: @Composable (() -> Unit) = {
        Text("搜索记忆")
    }

    val lambda1240750602: @Composable RowScope.() -> Unit = {
        Text("删除")
    }

    val lambda2100179179: @Composable (() -> Unit) = {
        Text("删除后 AIS 不会再使用这条记忆。")
    }

    val lambda1940398710: @Composable (() -> Unit) = {
        Text("删除这条记忆？")
    }

    val lambda1766281194: @Composable RowScope.() -> Unit = {
        Text("取消编辑")
    }
}

@Composable
internal fun EditIcon() = MemoryScreenComposableSingletons.lambda1377653027()

@Composable
internal fun DeleteIcon() = MemoryScreenComposableSingletons.lambda27323526()
