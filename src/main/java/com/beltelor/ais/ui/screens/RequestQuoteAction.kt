package com.beltelor.ais.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.beltelor.ais.data.ImagePricingQuote
import com.beltelor.ais.data.SessionState

/** Suspend action that requests a price quote for the current creation settings. */
private suspend fun requestQuoteAction(
    session: State<SessionState>,
    showsLogin: MutableState<Boolean>,
    isWorking: MutableState<Boolean>,
    message: MutableState<String>,
    orientation: MutableState<String>,
    ratio: MutableState<String>,
    resolution: MutableState<String>,
    promoMark: MutableState<Boolean>,
    selectedModelKey: MutableState<String>,
    selectedAttributes: MutableState<Map<String, List<String>>>,
    pendingQuote: MutableState<ImagePricingQuote?>,
) = requestQuote(session, showsLogin, isWorking, message, orientation, ratio, resolution, promoMark, selectedModelKey, selectedAttributes, pendingQuote)
