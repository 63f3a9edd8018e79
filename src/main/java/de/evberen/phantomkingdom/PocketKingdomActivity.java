/*
 * Hosts the SDL game, telling it which native libraries to load and passing it launch arguments
 * from an intent extra. Around the SDL lifecycle it holds an exclusive file lock from just before
 * SDL starts until the activity is destroyed, and runs save recovery while holding that lock. It
 * also forwards game-service events to PlayGamesBridge and plays haptic feedback, trying the
 * window's built-in feedback first and the device vibrator second.
 */
package de.evberen.phantomkingdom;

import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.libsdl.app.SDLActivity;

public class PocketKingdomActivity extends SDLActivity {
    public static final String EXTRA_ARGS = "de.evberen.phantomkingdom.ARGS";
    private static final String TAG = "PhantomKingdom";
    private RandomAccessFile lockFile;
    private FileLock gameLock;
    /**
     * Counts logged haptic calls and caps the log at three; it is only read and written inside the
     * UI-thread block in haptic.
     */
    private int hapticLogs;

    @Override
    protected void onCreate(Bundle state) {
        try {
            lockFile = new RandomAccessFile(new File(getNoBackupFilesDir(), "game.lock"), "rw");
            // lock() blocks until the lock is free, so a second holder waits here instead of
            // working on the saves at the same time.
            gameLock = lockFile.getChannel().lock();
            // Recovery runs after locking and before super.onCreate, so the saves are settled
            // before the game starts.
            SaveBackup.recoverUnderGameLock(this);
        } catch (IOException exception) {
            // Any lock or recovery failure stops creation rather than letting the game run without
            // the lock.
            throw new IllegalStateException("Cannot lock or recover game save files", exception);
        }
        super.onCreate(state);
        PlayGamesBridge.initialize(this);
    }

    /**
     * Each of these instance methods passes this activity to the matching static bridge call.
     */
    public void playGamesTreasures(int total) { PlayGamesBridge.treasures(this, total); }
    public void playGamesOnlineCrest() { PlayGamesBridge.onlineCrest(this); }
    public void playGamesAchievement(int identifier) { PlayGamesBridge.achievement(this, identifier); }
    public void playGamesAreaVisited(int identifier) { PlayGamesBridge.areaVisited(this, identifier); }
    public void playGamesLabAction(int kind) { PlayGamesBridge.labAction(this, kind); }
    public void playGamesQuestCompleted() { PlayGamesBridge.questCompleted(this); }
    public void playGamesRankedResult(int floor, int defeats) {
        PlayGamesBridge.rankedResult(this, floor, defeats);
    }

    @Override
    protected String[] getLibraries() {
        // Names are listed in load order, with SDL3 ahead of main.
        return new String[]{
                "SDL3",
                "main"
        };
    }

    @Override
    protected String[] getArguments() {
        String[] extra = getIntent() != null ? getIntent().getStringArrayExtra(EXTRA_ARGS) : null;
        // Falls back to an empty array when there is no intent or no extra, so callers never get
        // null.
        return extra != null ? extra : new String[0];
    }

    /**
     * Plays tactile feedback for the given kind through the window's haptic feedback,
     * falling back to the device vibrator when the system declines it. The first few
     * attempts are logged.
     */
    @SuppressWarnings("deprecation")
    public void haptic(int kind) {
        // The view calls and the log counter both run on the UI thread.
        runOnUiThread(() -> {
            final int feedback;
            // Kind 2 maps to a long press and 1 to a clock tick; every other value, including
            // negatives, gets a keyboard tap.
            if (kind == 2) {
                feedback = HapticFeedbackConstants.LONG_PRESS;
            } else if (kind == 1) {
                feedback = HapticFeedbackConstants.CLOCK_TICK;
            } else {
                feedback = HapticFeedbackConstants.KEYBOARD_TAP;
            }
            View view = getWindow() != null ? getWindow().getDecorView() : null;
            boolean played = view != null && view.performHapticFeedback(feedback);
            // The vibrator is tried only when there is no view or the system declined, so the two
            // kinds of feedback never both play for one call.
            boolean vibrated = !played && vibrate(kind);
            if (hapticLogs < 3) {
                hapticLogs++;
                // Reads -1 when the setting is absent.
                int hapticSetting = Settings.System.getInt(getContentResolver(),
                        Settings.System.HAPTIC_FEEDBACK_ENABLED, -1);
                Log.i(TAG, "haptics: kind " + kind + ", system feedback "
                        + (played ? "played" : "declined") + ", vibrator "
                        + (played ? "not needed" : vibrated ? "played" : "unavailable")
                        + " (touch feedback setting " + hapticSetting + ")");
            }
        });
    }

    @SuppressWarnings("deprecation")
    private boolean vibrate(int kind) {
        final Vibrator vibrator;
        // Android 12 (S) and later reach the vibrator through VibratorManager, while older
        // releases use the vibrator service directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
            vibrator = manager != null ? manager.getDefaultVibrator() : null;
        } else {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        if (vibrator == null || !vibrator.hasVibrator()) return false;
        try {
            // Q and later use predefined effects; O through P use one-shot pulses of 40, 15 or 25
            // ms for kinds 2, 1 and any other; earlier releases use the legacy duration call with
            // the same lengths.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int effect = kind == 2 ? VibrationEffect.EFFECT_HEAVY_CLICK
                        : kind == 1 ? VibrationEffect.EFFECT_TICK : VibrationEffect.EFFECT_CLICK;
                vibrator.vibrate(VibrationEffect.createPredefined(effect));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                long duration = kind == 2 ? 40L : kind == 1 ? 15L : 25L;
                vibrator.vibrate(VibrationEffect.createOneShot(duration,
                        VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(kind == 2 ? 40L : kind == 1 ? 15L : 25L);
            }
            return true;
        } catch (RuntimeException error) {
            Log.w(TAG, "haptics: vibrator failed: " + error);
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Captured before the superclass teardown runs.
        boolean finishing = isFinishing();
        super.onDestroy();
        try {
            // The lock is released before its file is closed; a failure here is only logged, so
            // teardown continues.
            if (gameLock != null) gameLock.release();
            if (lockFile != null) lockFile.close();
        } catch (IOException exception) {
            Log.e(TAG, "Could not release game save lock", exception);
        }
        // Only a finishing activity ends the process; other destroys, such as one for a
        // configuration change, leave it running.
        if (finishing) {
            System.exit(0);
        }
    }
}
