package de.evberen.phantomkingdom.ui

import androidx.compose.ui.graphics.Color

/** Status accent colours, provided through a composition local. */
data class StatusColors(val ok: Color, val busy: Color, val off: Color, val bad: Color)
