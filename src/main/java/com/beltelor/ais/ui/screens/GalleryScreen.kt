/*
 * Shows a grid of gallery jobs for one of two kinds, loaded through AISGraph.repository, and a
 * full-screen detail dialog for one job. GalleryScreen keeps the kind, the loaded list, the
 * selection, a loading flag and an error in remembered state. A LaunchedEffect keyed on kind and
 * initialJobId runs loadGallery, and the filter chips change kind, which starts a new load.
 * Tapping a GalleryCard or resolving the shared job sets the selection, which shows GalleryDetail,
 * and dismissing the dialog clears it. From the detail, the user can share a text link, or close
 * the dialog and then trigger onCreate.
 */
package com.beltelor.ais.ui.screens

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ImageSearch
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.GalleryJob
import com.beltelor.ais.ui.components.AISCard
import com.beltelor.ais.ui.components.AISErrorState
import com.beltelor.ais.ui.components.AISLoading
import com.beltelor.ais.ui.components.AISPageBackground
import com.beltelor.ais.ui.components.AISPrimaryButton
import com.beltelor.ais.ui.components.AISRemoteImage
import com.beltelor.ais.ui.components.AISSectionTitle
import com.beltelor.ais.ui.theme.AISAccent
import com.beltelor.ais.ui.theme.AISMuted
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun GalleryScreen(initialJobId: String?, onClose: () -> Unit, onCreate: () -> Unit) {
    // The value is passed to repository.gallery as the kind. The chips set only "image" or
    // "template", and each change re-keys the LaunchedEffect below.
    var kind by remember { mutableStateOf("image") }
    var jobs by remember { mutableStateOf(emptyList<com.beltelor.ais.data.GalleryJob>()) }
    // A non-null value shows GalleryDetail. Card taps and a successful shared-job lookup set it,
    // and dismissing the dialog sets it back to null.
    var selected by remember { mutableStateOf<GalleryJob?>(null) }
    // It starts as true so the first frame shows the loading indicator before the effect has run.
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // This scope is used only by the retry button, which runs outside the LaunchedEffect.
    val scope = rememberCoroutineScope()

    // Loads the gallery for the current kind and opens the shared job, if one was given.
    suspend fun loadGallery() {
        isLoading = true
        // Failures are caught here, and the previous jobs list is kept, so an earlier kind's cards
        // stay on screen when a reload fails. A load cancelled by a kind switch ends here.
        runCatching { AISGraph.repository.gallery(kind) }.onSuccess { response ->
            jobs = response.items
            error = null
        }.onFailure { if (it is CancellationException) throw it; error = it.message ?: "案例加载失败" }
        // The shared-job lookup runs at the end of every load, including chip switches and
        // retries. With initialJobId set, each successful reload sets selected again and reopens
        // that job's detail. A non-cancellation failure is ignored and leaves selected as it was.
        if (!initialJobId.isNullOrBlank()) {
            runCatching { AISGraph.repository.sharedGalleryJob(initialJobId) }
                .onSuccess { selected = it }
                .onFailure { if (it is CancellationException) throw it }
        }
        // On cancellation the rethrow skips this line, so the flag stays true. The run that caused
        // the cancellation has already set it to true again.
        isLoading = false
    }

    // Keying on both values means a chip switch cancels the running load and starts a fresh one
    // for the new kind.
    LaunchedEffect(kind, initialJobId) { loadGallery() }

    AISPageBackground {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClose) { Icon(Icons.Outlined.ArrowBack, null) }
                Column(Modifier.weight(1f)) {
                    Text("精选案例", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text("公开且通过审核的真实产品视觉成果", style = MaterialTheme.typography.labelSmall, color = AISMuted)
                }
            }
            Row(
                Modifier.padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilterChip(kind == "image", { kind = "image" }, label = {
                    Icon(Icons.Outlined.ImageSearch, null, modifier = Modifier.size(17.dp))
                    Spacer(Modifier.size(6.dp))
                    Text("商品图")
                })
                FilterChip(kind == "template", { kind = "template" }, label = {
                    Icon(Icons.Outlined.AutoAwesome, null, modifier = Modifier.size(17.dp))
                    Spacer(Modifier.size(6.dp))
                    Text("排版图")
                })
            }
            // The loading and error views appear only while jobs is empty. Once a list has loaded,
            // a later reload or failure keeps the grid on screen and the error text is not shown.
            // For example, if a switch from image to template fails, the image cards remain.
            if (isLoading && jobs.isEmpty()) AISLoading("正在加载案例…")
            else if (error != null && jobs.isEmpty()) {
                AISErrorState(error.orEmpty()) {
                    // The error is still set and jobs is still empty, so turning isLoading on
                    // makes the first branch win. The loading indicator replaces the error view
                    // before the retry coroutine starts.
                    isLoading = true
                    scope.launch { loadGallery() }
                }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(160.dp),
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(11.dp),
                    horizontalArrangement = Arrangement.spacedBy(11.dp),
                ) {
                    // Keying items by id keeps each card's identity across reloads. Each click
                    // lambda captures its own job, so a tap selects exactly that job.
                    items(jobs, key = { it.id }) { job -> GalleryCard(job) { selected = job } }
                    item { }
                }
            }
        }
    }
    selected?.let { job ->
        GalleryDetail(job, { selected = null }, onCreate)
    }
}

@Composable
internal fun GalleryCard(job: GalleryJob, onClick: () -> Unit) {
    // The whole card is the click target, so a tap on the image or the text opens the detail.
    AISCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column {
            AISRemoteImage(
                job.resultUrl, job.title,
                Modifier.fillMaxWidth().aspectRatio(0.82f).clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)),
            )
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(job.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // When the description is blank, the card shows the job's requirement in its
                // place. In both cases the text is cut to two lines.
                Text(job.description.ifBlank { job.requirement }, style = MaterialTheme.typography.bodySmall, color = AISMuted, maxLines = 2)
            }
        }
    }
}

@Composable
private fun GalleryDetail(job: GalleryJob, onClose: () -> Unit, onCreate: () -> Unit) {
    val context = LocalContext.current
    // Turning off the platform default width, together with fillMaxSize below, lets the dialog
    // cover the whole screen instead of a centered window.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        AISPageBackground {
            Column(Modifier.fillMaxSize().statusBarsPadding()) {
                Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClose) { Icon(Icons.Outlined.Close, null) }
                    Text("案例详情", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    IconButton({
                        // The link is built only from job.id. The shared text is the title, a
                        // newline, and then the link.
                        val link = "https://gallery.example/share/${job.id}"
                        // A chooser is used so the user picks the target app each time. The
                        // context comes from LocalContext captured at composition.
                        context.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, "${job.title}\n$link")
                                },
                                "分享 AIS 作品",
                            )
                        )
                    }) { Icon(Icons.Outlined.Share, null) }
                }
                // weight(1f) gives this column the height left under the header row, so the
                // content scrolls inside it while the close and share buttons stay fixed.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp),
                ) {
                    AISRemoteImage(
                        job.resultUrl,
                        job.title,
                        Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(26.dp)),
                        ContentScale.Fit,
                    )
                    // A blank description is passed as null rather than as an empty string.
                    AISSectionTitle(job.title, job.description.takeIf { it.isNotBlank() })
                    if (job.requirement.isNotBlank())
                        AISCard(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(16.dp)) {
                                Text("创作需求", fontWeight = FontWeight.Bold)
                                Text(
                                    job.requirement,
                                    color = AISMuted,
                                )
                            }
                        }
                    AISCard(Modifier.fillMaxWidth()) {
                        Column(
                            Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text("规格", fontWeight = FontWeight.Bold)
                            // The model line appears only when displayModelKey is non-null. The
                            // cost line appears only for a positive pointCost, so a cost of zero
                            // shows nothing.
                            job.displayModelKey?.let {
                                Text("模型 $it", color = AISMuted)
                            }
                            if (job.pointCost > 0) {
                                Text("${job.pointCost} 点", color = AISAccent)
                            }
                        }
                    }
                    // onClose runs first and clears the selection in GalleryScreen. onCreate then
                    // runs with the dialog already dismissed.
                    AISPrimaryButton("制作同款", { onClose(); onCreate() })
                    Spacer(Modifier.height(28.dp))
                }
            }
        }
    }
}
