package de.evberen.phantomkingdom

import androidx.compose.runtime.DisposableEffectResult

/**
 * Compose effect result whose dispose does nothing, so no cleanup runs.
 */
internal class OnDisposeEffectResult : DisposableEffectResult {
  override fun dispose() {}
}
