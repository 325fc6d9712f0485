package com.beltelor.ais.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.beltelor.ais.data.ImagePricingQuote
import com.beltelor.ais.data.SessionState
import com.beltelor.ais.data.VisualPreset

/** Suspend action that submits the creation with the accepted price quote. */
private suspend fun submitAction(
    pricing: ImagePricingQuote,
    session: State<SessionState>,
    isWorking: MutableState<Boolean>,
    message: MutableState<String>,
    initialPreset: VisualPreset?,
    selectedUris: MutableState<List<Uri>>,
    context: Context,
    prompt: MutableState<String>,
    orientation: MutableState<String>,
    ratio: MutableState<String>,
    resolution: MutableState<String>,
    promoMark: MutableState<Boolean>,
    recommend: MutableState<Boolean>,
    selectedModelKey: MutableState<String>,
    selectedAttributes: MutableState<Map<String, List<String>>>,
) = submit(
    session,
    isWorking,
    message,
    initialPreset,
    selectedUris,
    context,
    prompt,
    orientation,
    ratio,
    resolution,
    promoMark,
    recommend,
    selectedModelKey,
    selectedAttributes,
    pricing,
)
