package com.beltelor.ais.ui.screens

import com.beltelor.ais.data.StyleTemplate

// Grid item key: each template is keyed by its id.
val templateIdKey = StyleTemplate::id
