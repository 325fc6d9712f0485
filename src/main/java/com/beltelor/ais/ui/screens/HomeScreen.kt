package com.beltelor.ais.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.ImageSearch
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beltelor.ais.R
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.VisualPreset
import com.beltelor.ais.data.firstString
import com.beltelor.ais.ui.components.AISBlueprintSurface
import com.beltelor.ais.ui.components.AISCard
import com.beltelor.ais.ui.components.AISErrorState
import com.beltelor.ais.ui.components.AISHeroSymbol
import com.beltelor.ais.ui.components.AISInsetDivider
import com.beltelor.ais.ui.components.AISLoading
import com.beltelor.ais.ui.components.AISPageBackground
import com.beltelor.ais.ui.components.AISPrimaryButton
import com.beltelor.ais.ui.components.AISSectionTitle
import com.beltelor.ais.ui.components.AISSettingsRow
import com.beltelor.ais.ui.theme.AISAccent
import com.beltelor.ais.ui.theme.AISElevated
import com.beltelor.ais.ui.theme.AISLine
import com.beltelor.ais.ui.theme.AISMuted
import com.beltelor.ais.ui.theme.AISSlate
import com.google.gson.JsonObject

@Composable
fun HomeScreen(
    preset: VisualPreset?,
    initialSharedId: String?,
    onPresetSelected: (VisualPreset) -> Unit,
    onOpenTemplates: () -> Unit,
    onCreateRequested: () -> Unit,
    onOpenTasks: () -> Unit,
    onOpenAccount: () -> Unit,
) {
    val session by AISGraph.session.state.collectAsStateWithLifecycle()
    var copies by remember { mutableStateOf(JsonObject()) }
    var presets by remember { mutableStateOf<List<VisualPreset>?>(null) }
    var presetError by remember { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableStateOf(0) }
    val showsPresetPicker = remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    // A shared link opens the gallery at once, on that job's detail; closing it forgets the link.
    var sharedId by remember { mutableStateOf(initialSharedId) }
    var destination by remember { mutableStateOf(if (initialSharedId != null) HomeDestination.Gallery else null) }

    // A failed copy load keeps the fixed texts; a failed preset load shows the retry card in the
    // picker.
    LaunchedEffect(reloadKey) {
        runCatching { AISGraph.repository.homeCopies() }.onSuccess { copies = it }
        runCatching { AISGraph.repository.visualPresets() }
            .onSuccess { presets = it; presetError = null }
            .onFailure { presetError = it.message ?: "方向加载失败" }
    }

    AISPageBackground {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("AIS", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = AISSlate)
                if (!session.isAuthenticated) {
                    Button(onClick = onOpenAccount, content = ComposableSingletonsHomeScreenKt.signInButtonText)
                }
                IconButton(onClick = onOpenAccount) { ComposableSingletonsHomeScreenKt.accountIcon(currentComposer, 0) }
            }
            AISBlueprintSurface(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.fillMaxWidth().padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AISHeroSymbol()
                    Text(
                        firstString(copies, "HeroTitle", "heroTitle") ?: stringResource(R.string.app_name),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        firstString(copies, "HeroSubtitle", "heroSubtitle") ?: stringResource(R.string.splash_tagline),
                        color = AISMuted,
                        textAlign = TextAlign.Center,
                    )
                    AISPrimaryButton("开始创作", onCreateRequested)
                }
            }
            AISCard(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(17.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("创作方向", fontWeight = FontWeight.Bold)
                        Text(preset?.displayName ?: "未选择方向", color = if (preset != null) AISAccent else AISMuted)
                        preset?.description?.let { Text(it, color = AISMuted, style = MaterialTheme.typography.bodySmall) }
                    }
                    TextButton(onClick = { showsPresetPicker.value = true }) { Text("选择方向") }
                }
            }
            AISCard(Modifier.fillMaxWidth()) {
                Column {
                    AISSettingsRow({ Icon(Icons.Outlined.Style, null, tint = AISAccent) }, "风格模板", "套用模板快速出图", onOpenTemplates)
                    AISInsetDivider()
                    AISSettingsRow({ Icon(Icons.Outlined.Schedule, null, tint = AISAccent) }, "创作任务", "查看生成进度与结果", onOpenTasks)
                    AISInsetDivider()
                    AISSettingsRow({ Icon(Icons.Outlined.ImageSearch, null, tint = AISAccent) }, "精选案例", "浏览公开的产品视觉成果") {
                        destination = HomeDestination.Gallery
                    }
                    AISInsetDivider()
                    AISSettingsRow({ Icon(Icons.Outlined.FolderOpen, null, tint = AISAccent) }, "项目创作", "整理需求、素材与交付") {
                        destination = HomeDestination.Projects
                    }
                }
            }
        }
    }

    if (showsPresetPicker.value) {
        Dialog(
            onDismissRequest = { showsPresetPicker.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            AISPageBackground {
                Column(Modifier.fillMaxSize().statusBarsPadding().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AISSectionTitle("选择创作方向", modifier = Modifier.weight(1f))
                        IconButton(onClick = { showsPresetPicker.value = false }) { Icon(Icons.Outlined.Close, "关闭") }
                    }
                    OutlinedTextField(
                        search,
                        { search = it },
                        Modifier.fillMaxWidth(),
                        singleLine = true,
                        leadingIcon = { ComposableSingletonsHomeScreenKt.searchIcon(currentComposer, 0) },
                        label = { ComposableSingletonsHomeScreenKt.searchLabel(currentComposer, 0) },
                    )
                    val loaded = presets
                    val error = presetError
                    if (loaded == null && error != null) {
                        AISErrorState(error) { reloadKey += 1 }
                    } else if (loaded == null) {
                        AISLoading("正在加载方向…")
                    } else {
                        // The search matches either name or the description, ignoring case.
                        val filtered = loaded.filter { item ->
                            listOfNotNull(item.displayName, item.nameEn, item.description).any { it.contains(search.trim(), ignoreCase = true) }
                        }
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(150.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            val content = HomeItemContent(filtered, preset, onPresetSelected, showsPresetPicker)
                            items(filtered.size, key = HomeItemKey(VisualPreset::id, filtered)) { with(content) { Item(it) } }
                        }
                    }
                }
            }
        }
    }

    // Gallery and Projects cover the whole screen and close back to Home.
    val close = {
        destination = null
        sharedId = null
    }
    when (destination) {
        HomeDestination.Gallery -> Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            GalleryScreen(sharedId, onClose = close, onCreate = { close(); onCreateRequested() })
        }
        HomeDestination.Projects -> Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            ProjectsScreen(onClose = close)
        }
        null -> Unit
    }
}

// One direction in the picker; the chosen one is outlined in the accent colour.
@Composable
internal fun HomePickerCard(preset: VisualPreset, isSelected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(18.dp),
        color = if (isSelected) AISAccent.copy(alpha = .12f) else AISElevated,
        border = BorderStroke(1.dp, if (isSelected) AISAccent else AISLine),
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(preset.displayName, fontWeight = FontWeight.Bold, color = if (isSelected) AISAccent else AISSlate)
            preset.description?.let { Text(it, color = AISMuted, style = MaterialTheme.typography.bodySmall, maxLines = 3) }
        }
    }
}
