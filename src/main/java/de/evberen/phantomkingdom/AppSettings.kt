/*
 * Immutable user settings with defaults, plus properties that derive the host to use and whether
 * credentials are set.
 */
package de.evberen.phantomkingdom

data class AppSettings(
    val serverHost: String = DEFAULT_SERVER_HOST,
    val arenaUser: String = "",
    val arenaPass: String = "",
    val haptics: Boolean = true,
    val smooth: Boolean = true,
    val cloudSave: Boolean = false,
    val phantomLinkSave: Boolean = false,
    val syncServer: String = "",
    val theme: ThemeMode = ThemeMode.LIGHT,
) {
    /**
     * A blank serverHost such as "  " falls back to DEFAULT_SERVER_HOST.
     */
    val effectiveHost: String
        get() = serverHost.trim().ifEmpty { DEFAULT_SERVER_HOST }

    val serverLabel: String get() = effectiveHost

    /**
     * A password of only spaces still counts.
     */
    val hasAccount: Boolean
        get() = arenaUser.isNotBlank() && arenaPass.isNotEmpty()
}
