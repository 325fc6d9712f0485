/*
 * Holds single-instance Compose lambdas that show fixed Chinese labels, so each lambda is built
 * once and the same instance is reused by every caller.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsTemplateApplyScreen {
    /**
     * The RowScope receiver matches the content slot type of Material3 buttons.
     */
    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(text = "关闭")
    }

    internal val removeText: @Composable RowScope.() -> Unit = {
        Text(text = "移除")
    }

    /**
     * Has no receiver, unlike the others, so it fits slots typed as plain composable lambdas.
     */
    internal val confirmTemplateTitle: @Composable () -> Unit = {
        Text(text = "确认使用模板？")
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val confirmGenerateText: @Composable RowScope.() -> Unit = {
        Text(text = "确认生成")
    }
}
