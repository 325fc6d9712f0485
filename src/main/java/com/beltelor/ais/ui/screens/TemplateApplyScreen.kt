/*
 * Loads a style template together with its allowed output specs and generation models, then lets
 * the user fill the template's image slots and text fields, pick ratio, resolution and model, and
 * set two toggles before a two-step quote-then-generate flow runs. The screen keeps every input in
 * MutableState holders and passes the holders themselves to requestQuote and submit, which read
 * the current values when they run and write results back into the screen. requestQuote checks the
 * inputs and stores a price quote in pendingQuote, which opens a confirmation dialog. Confirming
 * calls submit, which uploads each chosen image and then creates the job with that quote and the
 * current requestId. Any later change to an input drops the quote, draws a new requestId and
 * clears submittedJobId, so the button works again.
 */
package com.beltelor.ais.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.GenerationModel
import com.beltelor.ais.data.ImagePricingQuote
import com.beltelor.ais.data.SessionState
import com.beltelor.ais.data.StyleTemplate
import com.beltelor.ais.ui.components.AISPageBackground
import com.beltelor.ais.ui.components.AISPrimaryButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

@Composable
fun TemplateApplyScreen(templateId: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val sessionState = AISGraph.session.state.collectAsStateWithLifecycle()
    val session by sessionState
    val scope = rememberCoroutineScope()
    // Holders remembered with templateId as key start fresh when the screen is shown for another
    // template; pickingSlot, pendingQuote, message and submitting below have no key, so they carry
    // over across such a change.
    val templateState = remember(templateId) { mutableStateOf<StyleTemplate?>(null) }
    var template by templateState
    val ratioState = remember(templateId) { mutableStateOf("") }
    var ratio by ratioState
    val resolutionState = remember(templateId) { mutableStateOf("") }
    var resolution by resolutionState
    var ratioOptions by remember(templateId) { mutableStateOf(listOf<String>()) }
    var resolutionOptions by remember(templateId) { mutableStateOf(listOf<String>()) }
    var models by remember(templateId) { mutableStateOf(listOf<GenerationModel>()) }
    val selectedModelKeyState = remember(templateId) { mutableStateOf("") }
    var selectedModelKey by selectedModelKeyState
    val addPromoState = remember(templateId) { mutableStateOf(false) }
    var addPromo by addPromoState
    val allowFeatureState = remember(templateId) { mutableStateOf(false) }
    var allowFeature by allowFeatureState
    val textValuesState = remember(templateId) { mutableStateOf(mapOf<String, String>()) }
    var textValues by textValuesState
    val imageUrisState = remember(templateId) { mutableStateOf(mapOf<String, Uri?>()) }
    var imageUris by imageUrisState
    // The id drawn here is replaced at once, because the invalidation effect also runs on first
    // composition and again whenever the loader writes one of its keys.
    val requestIdState = remember(templateId) { mutableStateOf<String?>(UUID.randomUUID().toString()) }
    var requestId by requestIdState
    val submittedJobIdState = remember(templateId) { mutableStateOf<String?>(null) }
    var submittedJobId by submittedJobIdState
    // The picker callback receives only the Uri, so this records which slot launched it; it is
    // never cleared and keeps the last slot picked.
    var pickingSlot by remember { mutableStateOf("") }
    val pendingQuoteState = remember { mutableStateOf<ImagePricingQuote?>(null) }
    var pendingQuote by pendingQuoteState
    // "" shows no message.
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    // A null uri, as when the picker is cancelled, leaves the map as it was; a new pick replaces
    // any earlier image for the same slot key.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null && pickingSlot.isNotBlank()) imageUris = imageUris + (pickingSlot to uri)
    }

    // This reloads when the access token changes, such as on login or logout; choices and text the
    // user already made stay where they are still allowed. On failure only message is set, and the
    // previously loaded state stays as it was.
    LaunchedEffect(templateId, session.session?.accessToken) {
        // The three repository calls run one after another in the effect's coroutine; if any of
        // them throws, none of the assignments below happen.
        runCatching {
            Triple(AISGraph.repository.template(templateId), AISGraph.repository.promptAttributes(accessToken = session.session?.accessToken), AISGraph.repository.generationModels(session.session?.accessToken, templateId))
        }.onSuccess { (loaded, settings, availableModels) ->
            template = loaded
            // Example: with available aspect_ratio specs "1:1" and "16:9" and a template list of
            // ["16:9"], ratioOptions becomes ["16:9"]; an empty template list admits every
            // available spec of that type.
            ratioOptions = settings.modelOutputSpecs.filter { it.specType == "aspect_ratio" && it.isAvailable && (loaded.aspectRatios.isEmpty() || loaded.aspectRatios.contains(it.value)) }.map { it.value }
            resolutionOptions = settings.modelOutputSpecs.filter { it.specType == "resolution" && it.isAvailable && (loaded.resolutions.isEmpty() || loaded.resolutions.contains(it.value)) }.map { it.value }
            // A current choice that survived the filter stays; else the template default if it did.
            // Otherwise the first option is used, or "" when there are none, which keeps the
            // submit button disabled.
            ratio = ratio.takeIf { it in ratioOptions } ?: loaded.defaultAspectRatio?.takeIf { it in ratioOptions } ?: ratioOptions.firstOrNull().orEmpty()
            resolution = resolution.takeIf { it in resolutionOptions } ?: loaded.defaultResolution?.takeIf { it in resolutionOptions } ?: resolutionOptions.firstOrNull().orEmpty()
            models = availableModels
            // The priority is the current choice, the template's default model, then a recommended
            // one, then any selectable one. Each must be selectable, and "" disables submit.
            selectedModelKey = availableModels.firstOrNull { it.key == selectedModelKey && it.canSelect }?.key
                ?: availableModels.firstOrNull { it.key == loaded.defaultDisplayModelKey && it.canSelect }?.key
                ?: availableModels.firstOrNull { it.isRecommended && it.canSelect }?.key
                ?: availableModels.firstOrNull { it.canSelect }?.key
                ?: ""
            // Fields keep typed text; those without it or a default start as "", so a required
            // one fails the blank check at submit.
            textValues = loaded.textFields.associate { it.key to (textValues[it.key] ?: it.defaultValue ?: "") }
        }.onFailure { message = it.message ?: "模板加载失败" }
    }
    // Any change to the inputs invalidates the current quote and starts a new request.
    LaunchedEffect(ratio, resolution, textValues, imageUris, selectedModelKey, addPromo, allowFeature) {
        pendingQuote = null
        requestId = UUID.randomUUID().toString()
        // Clearing submittedJobId re-enables the button after a successful submit, so editing any
        // input allows another quote and job.
        submittedJobId = null
    }

    AISPageBackground {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                Text(template?.name ?: "加载模板中…", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                TextButton(onClose) { Text("关闭") }
            }
            // Nothing below the title is composed until a template has loaded, so requestQuote
            // cannot be triggered before then.
            template?.let { loaded ->
                loaded.imageSlots.forEach { slot ->
                    Text("${slot.name}${if (slot.required) " *" else ""}")
                    // pickingSlot must be set before the launch because the result arrives later
                    // in the picker callback.
                    TextButton({ pickingSlot = slot.key; picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                        Text(if (imageUris[slot.key] == null) "选择图片" else "已选择 · 更换图片")
                    }
                    // Removing the key rather than storing null changes the map, so the
                    // invalidation effect fires just as it does on a pick.
                    if (imageUris[slot.key] != null) TextButton({ imageUris = imageUris - slot.key }) { Text("清除") }
                }
                loaded.textFields.forEach { field ->
                    OutlinedTextField(
                        value = textValues[field.key].orEmpty(),
                        onValueChange = { newValue -> textValues = textValues + (field.key to newValue.take(field.maxLength)) },
                        label = { Text(field.name + if (field.required) " *" else "") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                Text("画面比例")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Writing ratio here changes a key of the invalidation effect, so picking a
                    // chip discards any pending quote; the resolution and model chips behave the
                    // same way.
                    ratioOptions.forEach { option -> FilterChip(ratio == option, { ratio = option }, label = { Text(option) }) }
                }
                Text("清晰度")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    resolutionOptions.forEach { option -> FilterChip(resolution == option, { resolution = option }, label = { Text(option) }) }
                }
                Text("生成模型")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    models.forEach { model ->
                        FilterChip(selectedModelKey == model.key, { selectedModelKey = model.key }, enabled = model.canSelect, label = { Text(model.name) })
                    }
                }
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) { Text("添加 AIS 宣传标识折扣"); Switch(addPromo, { addPromo = it }) }
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) { Text("允许推荐到作品广场"); Switch(allowFeature, { allowFeature = it }) }
                message.takeIf { it.isNotEmpty() }?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                // The label checks submitting first, so while a quote or upload runs it shows the
                // working text even after an earlier submit.
                AISPrimaryButton(
                    text = if (submitting) "处理中…" else if (submittedJobId != null) "任务已提交" else "获取报价并生成",
                    enabled = !submitting && submittedJobId == null && ratio.isNotBlank() && resolution.isNotBlank() && selectedModelKey.isNotBlank(),
                    onClick = {
                        scope.launch {
                            // Passing the holders rather than their values lets requestQuote see
                            // inputs as they are when the coroutine runs and set submitting,
                            // message and pendingQuote on the screen.
                            requestQuote(templateState, sessionState, messageState, imageUrisState, textValuesState, submittingState, ratioState, resolutionState, selectedModelKeyState, addPromoState, pendingQuoteState)
                        }
                    }
                )
            }
        }
    }

    // The dialog shows while pendingQuote is non-null; confirming clears it first, so the dialog
    // closes before uploading starts, and hands the quote it captured to submit.
    pendingQuote?.let { quote ->
        AlertDialog(
            onDismissRequest = { pendingQuote = null },
            title = { Text("确认模板生成") },
            text = { Text("预计消耗 ${quote.points} 点。确认后才会上传图片并创建任务。") },
            confirmButton = {
                TextButton(onClick = {
                    pendingQuote = null
                    scope.launch {
                        submit(templateState, sessionState, submittingState, messageState, context, imageUrisState, ratioState, resolutionState, textValuesState, selectedModelKeyState, addPromoState, allowFeatureState, requestIdState, submittedJobIdState, quote)
                    }
                }) { Text("确认生成") }
            },
            dismissButton = { TextButton({ pendingQuote = null }) { Text("取消") } }
        )
    }
}

/**
 * The quote of the template button: a signed-out user, a missing required image or text each only
 * set message; otherwise the quote goes to pendingQuote, which opens the confirmation.
 */
internal suspend fun requestQuote(
    template: MutableState<StyleTemplate?>,
    session: State<SessionState?>,
    message: MutableState<String>,
    slotUris: MutableState<Map<String, Uri?>>,
    textValues: MutableState<Map<String, String>>,
    isWorking: MutableState<Boolean>,
    ratio: MutableState<String>,
    resolution: MutableState<String>,
    selectedModelKey: MutableState<String>,
    promoMark: MutableState<Boolean>,
    pendingQuote: MutableState<ImagePricingQuote?>,
) {
    // With no loaded template it returns without touching any state or showing a message.
    val current = template.value ?: return
    val token = session.value?.session?.accessToken
    if (token == null) {
        message.value = "请先登录后使用模板"
        return
    }
    // Checks run in order, so a missing image is reported before a missing text, and only the
    // first failing check sets message.
    val missingImage = current.imageSlots.firstOrNull { it.required && slotUris.value[it.key] == null }
    if (missingImage != null) {
        message.value = "请上传模板要求的参考图片"
        return
    }
    // isNullOrBlank treats text made only of spaces as missing, just like an absent key.
    val missingText = current.textFields.firstOrNull { it.required && textValues.value[it.key].isNullOrBlank() }
    if (missingText != null) {
        message.value = "请填写模板要求的文案"
        return
    }
    // isWorking is set only after every check passes, so a failed check never shows the working
    // label.
    isWorking.value = true
    message.value = ""
    runCatching {
        // The quote is requested without the images and without the recommend flag; those are sent
        // only by submit.
        AISGraph.repository.templateQuote(current, ratio.value, resolution.value, textValues.value, selectedModelKey.value, promoMark.value, token)
    }.onSuccess { quote ->
        pendingQuote.value = quote
    }.onFailure { message.value = it.message ?: "模板报价失败" }
    // runCatching catches the repository's exceptions, so isWorking is reset after success or
    // failure alike.
    isWorking.value = false
}

/**
 * The confirmed template job: uploads each slot's image, then creates the job with the quote.
 */
internal suspend fun submit(
    template: MutableState<StyleTemplate?>,
    session: State<SessionState?>,
    isWorking: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
    slotUris: MutableState<Map<String, Uri?>>,
    ratio: MutableState<String>,
    resolution: MutableState<String>,
    textValues: MutableState<Map<String, String>>,
    selectedModelKey: MutableState<String>,
    promoMark: MutableState<Boolean>,
    recommend: MutableState<Boolean>,
    requestId: MutableState<String?>,
    submittedJobId: MutableState<String?>,
    quote: ImagePricingQuote?,
) {
    val current = template.value ?: return
    // A missing template, a signed-out session or a null quote each end the call silently, with no
    // message and no change to isWorking.
    val token = session.value?.session?.accessToken ?: return
    if (quote == null) return
    isWorking.value = true
    message.value = ""
    runCatching {
        // linkedMapOf keeps the uploaded URLs in the template's slot order.
        val uploadedUrls = linkedMapOf<String, String>()
        current.imageSlots.forEach { slot ->
            val uri = slotUris.value[slot.key] ?: return@forEach
            // The read runs on Dispatchers.IO; if the stream cannot be opened it throws, which
            // ends the whole runCatching block before createTemplateJob, though images uploaded
            // before it stay uploaded.
            val bytes = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalStateException("无法读取${slot.name}")
            }
            val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
            // The file extension comes from the MIME subtype up to any '+': "image/png" gives
            // "png", "image/svg+xml" gives "svg", and the "image/jpeg" fallback gives "jpeg".
            val ext = mime.substringAfter('/').substringBefore('+')
            // Uploads run one at a time, and each returned URL is stored under its slot key for
            // the job request.
            uploadedUrls[slot.key] = AISGraph.repository.uploadReference(
                bytes,
                "${slot.key}.$ext",
                mime,
                token,
                "template_image_slot",
                slot.key
            )
        }
        // A null requestId is sent as ""; the call's result is the job id used below.
        AISGraph.repository.createTemplateJob(current, ratio.value, resolution.value, textValues.value, uploadedUrls, selectedModelKey.value, promoMark.value, recommend.value, quote, requestId.value.orEmpty(), token)
    }.onSuccess { jobId ->
        submittedJobId.value = jobId
        // The stored job id keeps the button disabled and labeled as submitted until an input
        // changes.
        message.value = "模板任务已提交 · #$jobId，可在“任务”查看进度。"
    }.onFailure { message.value = it.message ?: "模板任务提交失败" }
    // Reset after either outcome, since runCatching catches the read and upload exceptions above.
    isWorking.value = false
}
