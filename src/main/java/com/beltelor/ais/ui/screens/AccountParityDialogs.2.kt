package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val pointsHistoryTitle: @Composable () -> Unit = { Text("积分流水与会员权益") }
/**
 * The RowScope receiver matches the content parameter type of Material3 buttons, so this can be
 * passed directly.
 */
private val doneButtonText: @Composable RowScope.() -> Unit = { Text("完成") }
private val inviteTitle: @Composable () -> Unit = { Text("邀请有礼") }
private val closeButtonText: @Composable RowScope.() -> Unit = { Text("关闭") }
private val shareButtonText: @Composable RowScope.() -> Unit = { Text("分享") }
