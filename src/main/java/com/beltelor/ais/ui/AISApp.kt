/*
 * Builds the app's top-level Compose shell. A bottom navigation bar switches between screens
 * through a saved tab value, and a splash overlay and update prompts are drawn above them. Session
 * and update state are collected from AISGraph flows. They drive the splash overlay, the Tasks
 * screen's sign-in gate, the Account tab label and the update dialog. Screen callbacks only change
 * the selected tab or the shared preset. The update path runs in order: a check on first
 * composition, a dialog once the splash hides, then the full update screen.
 */
package com.beltelor.ais.ui

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.VisualPreset
import com.beltelor.ais.ui.screens.AccountScreen
import com.beltelor.ais.ui.screens.AppUpdateScreen
import com.beltelor.ais.ui.screens.CreationScreen
import com.beltelor.ais.ui.screens.HomeScreen
import com.beltelor.ais.ui.screens.SplashScreen
import com.beltelor.ais.ui.screens.TasksScreen
import com.beltelor.ais.ui.screens.TemplatesScreen
import com.beltelor.ais.ui.theme.AISAccent
import com.beltelor.ais.ui.theme.AISElevated
import com.beltelor.ais.ui.theme.AISMuted
import kotlinx.coroutines.delay

@Composable
fun AISApp(initialDeepLink: Uri?) {
    val session by AISGraph.session.state.collectAsStateWithLifecycle()
    // Saved across recreation, so once false the splash stays hidden even though the timer effect
    // below runs again.
    var splashVisible by rememberSaveable { mutableStateOf(true) }
    var selectedTab by rememberSaveable { mutableStateOf(MainTab.Home) }
    // Uses plain remember, so unlike the tab it resets to null on recreation; Home writes it and
    // Create reads it.
    var preset by remember { mutableStateOf<VisualPreset?>(null) }
    // Set either by the dialog's confirm button or by the Account screen's callback; cleared only
    // by the update screen's close callback.
    var showUpdate by rememberSaveable { mutableStateOf(false) }
    val updateState by AISGraph.updates.state.collectAsStateWithLifecycle()
    // Extracts the shared id from links shaped like /share/<id> on the app host.
    val sharedCreationId = remember(initialDeepLink) {
        // Yields null unless the host matches and the path has exactly two segments starting with
        // share; for example /share/abc gives abc, while /share/abc/x gives null. It is recomputed
        // only when initialDeepLink changes.
        initialDeepLink
            ?.takeIf { it.host == "app.example" }
            ?.pathSegments
            ?.takeIf { it.size == 2 && it.first() == "share" }
            ?.lastOrNull()
    }

    // Keyed on Unit, so it runs once each time this composable enters composition and hides the
    // splash after 620 ms. That also shows the bar and allows the update dialog.
    LaunchedEffect(Unit) {
        delay(620)
        splashVisible = false
    }
    // Only starts the check; its result reaches this composable through updates.state.
    LaunchedEffect(Unit) {
        AISGraph.updates.check()
    }

    Scaffold(
        bottomBar = {
            if (!splashVisible) {
                // The bar sits outside the Box that holds the overlay, so it is left out while the
                // splash shows rather than being covered.
                NavigationBar(containerColor = AISElevated, tonalElevation = Dp.Unspecified) {
                    // The Account item swaps its title for an alternate label while
                    // updateState.hasUnseenUpdate is true; every other tab shows its own title.
                    MainTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = selectedTab == tab,
                            onClick = { selectedTab = tab },
                            icon = {
                                Icon(
                                    imageVector = if (selectedTab == tab) tab.selectedIcon else tab.icon,
                                    contentDescription = tab.title,
                                )
                            },
                            label = {
                                Text(
                                    if (tab == MainTab.Account && updateState.hasUnseenUpdate) {
                                        "\u6211\u7684\u00b7\u65b0\u7248\u672c"
                                    } else {
                                        tab.title
                                    }
                                )
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = AISAccent,
                                selectedTextColor = AISAccent,
                                indicatorColor = AISAccent.copy(alpha = 0.12f),
                                unselectedIconColor = AISMuted,
                                unselectedTextColor = AISMuted,
                            ),
                        )
                    }
                }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(Modifier.padding(padding).consumeWindowInsets(padding)) {
            // Only the selected tab's screen is composed; switching tabs drops the previous screen
            // from composition.
            when (selectedTab) {
                MainTab.Home -> HomeScreen(
                    preset,
                    initialSharedId = sharedCreationId,
                    onPresetSelected = {
                        preset = it
                    },
                    onOpenTemplates = {
                        selectedTab = MainTab.Templates
                    },
                    onCreateRequested = {
                        selectedTab = MainTab.Create
                    },
                    onOpenTasks = {
                        selectedTab = MainTab.Tasks
                    },
                    onOpenAccount = {
                        selectedTab = MainTab.Account
                    },
                )
                MainTab.Templates -> TemplatesScreen()
                MainTab.Create -> CreationScreen(
                    selectedPreset = preset,
                )
                // Receives the session's auth flag; its sign-in and continue callbacks just jump
                // to the Account or Create tab.
                MainTab.Tasks -> TasksScreen(
                    isAuthenticated = session.isAuthenticated,
                    onSignIn = { selectedTab = MainTab.Account },
                    onContinueEditing = { selectedTab = MainTab.Create },
                )
                MainTab.Account -> AccountScreen { showUpdate = true }
            }

            // Stays up while either the timer has not fired or the session is still restoring, so
            // the splash lasts for the longer of the two.
            AnimatedVisibility(
                visible = splashVisible || session.isRestoring,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                SplashScreen()
            }
        }
    }

    // Hidden while showUpdate is true, so the dialog and the update screen never show together.
    // The dismiss request, the later button and the confirm button all call acknowledge, but only
    // confirm opens the update screen.
    if (!splashVisible && updateState.hasUnseenUpdate && !showUpdate) {
        AlertDialog(
            onDismissRequest = { AISGraph.updates.acknowledge() },
            confirmButton = {
                TextButton(
                    onClick = {
                        AISGraph.updates.acknowledge()
                        showUpdate = true
                    },
                ) { Text("\u67e5\u770b\u66f4\u65b0") }
            },
            dismissButton = {
                TextButton(onClick = { AISGraph.updates.acknowledge() }) { Text("\u7a0d\u540e") }
            },
            title = { Text("\u53d1\u73b0\u65b0\u7248\u672c") },
            text = {
                val available = updateState.available
                Text("${available?.versionName} (Build ${available?.buildNumber}) \u5df2\u53ef\u4e0b\u8f7d\u3002")
            },
        )
    }

    // Composed after the Scaffold, so it is drawn over it; its callback clears showUpdate to close
    // it.
    if (showUpdate) {
        AppUpdateScreen { showUpdate = false }
    }
}
