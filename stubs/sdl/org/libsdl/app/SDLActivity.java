/*
 * Stand-in for the SDL library's Java host of the native game (org.libsdl.app.SDLActivity). No
 * registry serves it and the native game is never built here, so this is a plain Activity: it
 * has the members that PocketKingdomActivity overrides or calls, and where SDL would load the
 * libraries and start the game's main() with the arguments, it writes both to the log.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The native libraries that SDL loads, in order; the last one holds the game's main(). */
    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    /** The arguments that the game's main() receives. */
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Stand-in: would load " + Arrays.toString(getLibraries()));
        // A value that follows a password option is not written out.
        String[] args = getArguments().clone();
        for (int i = 1; i < args.length; i++) {
            if (args[i - 1].contains("pass")) args[i] = "***";
        }
        Log.i(TAG, "Stand-in: would start the game with " + Arrays.toString(args));
    }
}
