/*
 * Defines the five bottom-navigation tabs, each pairing a Chinese title with a filled icon for the
 * selected state and an outlined icon for the unselected one; the declaration order fixes each
 * entry's ordinal.
 */
package com.beltelor.ais.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Style
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.material.icons.outlined.Person as OutlinedPerson
import androidx.compose.material.icons.outlined.Schedule as OutlinedSchedule
import androidx.compose.material.icons.outlined.Style as OutlinedStyle
import androidx.compose.ui.graphics.vector.ImageVector

/** 底部导航的五个 tab。 */
enum class MainTab(val title: String, val selectedIcon: ImageVector, val icon: ImageVector) {
    /**
     * The outlined icons are imported under aliases because they share names with the filled ones,
     * while Create's AddCircleOutline has a distinct name and needs no alias.
     */
    Home("首页", Icons.Filled.Home, Icons.Outlined.OutlinedHome),
    Templates("模板", Icons.Filled.Style, Icons.Outlined.OutlinedStyle),
    Create("创作", Icons.Filled.AddCircle, Icons.Outlined.AddCircleOutline),
    Tasks("任务", Icons.Filled.Schedule, Icons.Outlined.OutlinedSchedule),
    Account("我的", Icons.Filled.Person, Icons.Outlined.OutlinedPerson),
}
