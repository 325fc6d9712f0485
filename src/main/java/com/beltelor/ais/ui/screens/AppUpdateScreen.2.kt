package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Screen readers announce this description; the icon itself shows no text.
 */
private val closeIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, contentDescription = "关闭") }
/**
 * The RowScope receiver fits Material3 button content slots.
 */
private val continueInstallButton: @Composable RowScope.() -> Unit = { Text("继续安装") }
private val downloadInstallButton: @Composable RowScope.() -> Unit = { Text("下载并安装") }
private val checkUpdateButton: @Composable RowScope.() -> Unit = { Text("立即检查更新") }
