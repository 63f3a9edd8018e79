/*
 * Builds the game's command-line arguments from AppSettings and the imported GameInfo, then starts
 * PocketKingdomActivity with them as a string-array extra. launch returns NoData when no game info
 * is loaded, Started once startActivity returns, and Failed when no activity matches the intent.
 * The logged copy of the arguments goes through redact, which replaces the value after
 * --arena-pass with ***.
 */
package de.evberen.phantomkingdom

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

/**
 * Starts the game; the app settings reach it only as an argument list.
 */
object GameLauncher {
    sealed interface Result {
        data object Started : Result

        data object NoData : Result

        data class Failed(val message: String) : Result
    }

    /**
     * The game's command-line arguments, built from the settings and the game data.
     */
    fun arguments(
        settings: AppSettings,
        game: GameInfo,
    ): List<String> =
        buildList {
            // The --data pair is left out when dataDir is null.
            game.dataDir?.let {
                add("--data")
                add(it)
            }
            add("--arena-host")
            add(settings.effectiveHost)
            // The user name is sent trimmed and only when not blank; the password is checked with
            // isNotEmpty and sent untrimmed, so a password of spaces is still passed.
            if (settings.arenaUser.isNotBlank()) {
                add("--arena-user")
                add(settings.arenaUser.trim())
            }
            if (settings.arenaPass.isNotEmpty()) {
                add("--arena-pass")
                add(settings.arenaPass)
            }
            if (!settings.haptics) add("--no-haptics")
            if (settings.smooth) add("--smooth")
        }

    /** The arguments are written to the log; the Arena password is masked. */
    private fun redact(args: List<String>): List<String> =
        args.mapIndexed { i, arg -> if (i > 0 && args[i - 1] == "--arena-pass") "***" else arg }

    fun launch(
        context: Context,
        settings: AppSettings,
    ): Result {
        val game = GameData.info.value ?: return Result.NoData
        val args = arguments(settings, game)
        val intent =
            Intent(context, PocketKingdomActivity::class.java)
                .putExtra(PocketKingdomActivity.EXTRA_ARGS, args.toTypedArray())
        return try {
            context.startActivity(intent)
            // Logged after startActivity succeeds, so a failed start logs only the error; for
            // example, --arena-pass secret is logged as --arena-pass ***.
            AppLog.i("Game started: ${redact(args).joinToString(" ")}")
            Result.Started
        } catch (e: ActivityNotFoundException) {
            AppLog.e("Could not start the game: ${e.message}")
            Result.Failed("The game could not be started.")
        }
    }
}
