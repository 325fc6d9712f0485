/*
 * Passes each template-screen state straight to requestQuote in order and returns its result, so
 * that call's writes to these states reach the caller.
 */
package com.beltelor.ais.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.beltelor.ais.data.ImagePricingQuote
import com.beltelor.ais.data.SessionState
import com.beltelor.ais.data.StyleTemplate

/**
 * Argument order here differs from submitTemplate, which takes isWorking before message; match
 * names, not positions, when editing callers.
 */
private suspend fun requestTemplateQuote(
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
    pendingQuote: MutableState<ImagePricingQuote?>
) = requestQuote(
    template,
    session,
    message,
    slotUris,
    textValues,
    isWorking,
    ratio,
    resolution,
    selectedModelKey,
    promoMark,
    pendingQuote
)
