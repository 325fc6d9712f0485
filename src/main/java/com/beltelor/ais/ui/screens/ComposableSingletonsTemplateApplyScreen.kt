package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once and shared, so callers get the same instance on every recomposition.
 */
object ComposableSingletonsTemplateApplyScreen {
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(text = "关闭")
    }

    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(text = "移除")
    }

    /**
     * Without a RowScope receiver, this fits slots that are not rows.
     */
    internal val `lambda-3`: @Composable () -> Unit = {
        Text(text = "确认使用模板？")
    }

    internal val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val `lambda-5`: @Composable RowScope.() -> Unit = {
        Text(text = "确认生成")
    }
}
