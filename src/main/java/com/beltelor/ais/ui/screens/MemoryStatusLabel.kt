/*
 * Sets the text in a row: a confirmed memory shows the disable label, and any other status shows
 * the enable label.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.beltelor.ais.data.MemoryItem

internal class MemoryStatusLabel(private val memory: MemoryItem) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (memory.status == "confirmed") "停用" else "启用")
    }
}
