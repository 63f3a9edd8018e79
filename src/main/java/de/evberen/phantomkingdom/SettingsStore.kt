/*
 * Keeps one in-memory AppSettings snapshot in a StateFlow, read from SharedPreferences at
 * construction and written back on every update. After that first read the flow, not the
 * preferences, is what callers see. The companion hands out a single shared instance, built from
 * the application context's preferences file named "settings".
 */
package de.evberen.phantomkingdom

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists [AppSettings] in SharedPreferences and exposes them as a flow so every collector
 * reacts on change. Load once per process via [get].
 */
class SettingsStore(private val prefs: SharedPreferences) {
    /**
     * Filled by one synchronous preferences read at construction; later reads go to the flow, not
     * back to prefs.
     */
    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    fun update(transform: (AppSettings) -> AppSettings) {
        val next = transform(_settings.value)
        // Collectors see the new value at once, while apply() queues the disk write
        // asynchronously, so the write may finish later.
        _settings.value = next
        prefs.edit()
            .putString(KEY_SERVER, next.serverHost)
            .putString(KEY_ARENA_USER, next.arenaUser)
            .putString(KEY_ARENA_PASS, next.arenaPass)
            .putBoolean(KEY_HAPTICS, next.haptics)
            .putBoolean(KEY_SMOOTH, next.smooth)
            .putBoolean(KEY_CLOUD_SAVE, next.cloudSave)
            .putBoolean(KEY_PHANTOM_LINK_SAVE, next.phantomLinkSave)
            .putString(KEY_SYNC_SERVER, next.syncServer)
            .putString(KEY_THEME, next.theme.name)
            .apply()
    }

    private fun load(): AppSettings {
        val defaults = AppSettings()
        // An absent or unrecognized theme name makes valueOf throw, and runCatching then falls
        // back to the default theme.
        return AppSettings(
            serverHost = prefs.getString(KEY_SERVER, null) ?: defaults.serverHost,
            arenaUser = prefs.getString(KEY_ARENA_USER, null) ?: defaults.arenaUser,
            arenaPass = prefs.getString(KEY_ARENA_PASS, null) ?: defaults.arenaPass,
            haptics = prefs.getBoolean(KEY_HAPTICS, defaults.haptics),
            smooth = prefs.getBoolean(KEY_SMOOTH, defaults.smooth),
            cloudSave = prefs.getBoolean(KEY_CLOUD_SAVE, defaults.cloudSave),
            phantomLinkSave = prefs.getBoolean(KEY_PHANTOM_LINK_SAVE, defaults.phantomLinkSave),
            syncServer = prefs.getString(KEY_SYNC_SERVER, null) ?: defaults.syncServer,
            theme = runCatching { ThemeMode.valueOf(prefs.getString(KEY_THEME, null) ?: "") }
                .getOrDefault(defaults.theme),
        )
    }

    companion object {
        /**
         * These strings are the stored keys; renaming one leaves values saved under the old key
         * unread.
         */
        private const val KEY_SERVER = "server"
        private const val KEY_ARENA_USER = "arena_user"
        private const val KEY_ARENA_PASS = "arena_pass"
        private const val KEY_HAPTICS = "haptics"
        private const val KEY_SMOOTH = "smooth"
        private const val KEY_CLOUD_SAVE = "cloud_save"
        private const val KEY_PHANTOM_LINK_SAVE = "phantomlink_save"
        private const val KEY_SYNC_SERVER = "sync_server"
        private const val KEY_THEME = "theme"

        @Volatile
        private var instance: SettingsStore? = null

        /**
         * Double-checked locking: the volatile field lets later calls skip the lock, and the
         * application context keeps the singleton from holding an Activity.
         */
        fun get(context: Context): SettingsStore = instance ?: synchronized(this) {
            instance ?: SettingsStore(
                context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE),
            ).also { instance = it }
        }
    }
}
