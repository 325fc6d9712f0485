/*
 * Keeps one composable lambda for the reload button's row content inside an object, so each caller
 * gets the same stored instance rather than a new lambda on every recomposition.
 */
package com.beltelor.ais.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAISComponentsKt {
  // Content of the reload button: refresh icon, small gap, label
  private var reloadButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Refresh, null)
    Spacer(Modifier.size(8.dp))
    Text("重新加载")
  }

  /**
   * The RowScope receiver means callers pass it into a row-style content slot, such as a Button's
   * content.
   */
  fun getReloadButtonContent(): @Composable RowScope.() -> Unit = reloadButtonContent
}
