/*
 * Forwards the template screen's states, a Context and an optional quote to submit unchanged and
 * returns its result; the same state objects are shared, so submit's writes to requestId,
 * submittedJobId or message show up in the caller.
 */
package com.beltelor.ais.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.beltelor.ais.data.ImagePricingQuote
import com.beltelor.ais.data.SessionState
import com.beltelor.ais.data.StyleTemplate

/**
 * quote is a plain value, not a state, so it is fixed when the call starts.
 */
private suspend fun submitTemplate(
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
    quote: ImagePricingQuote?
) = submit(
    template,
    session,
    isWorking,
    message,
    context,
    slotUris,
    ratio,
    resolution,
    textValues,
    selectedModelKey,
    promoMark,
    recommend,
    requestId,
    submittedJobId,
    quote
)
