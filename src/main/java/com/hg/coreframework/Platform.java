package com.hg.coreframework;

import android.app.Activity;

public final class Platform {
    private static Activity mainActivity;

    /**
     * The game's main activity, handed in by the activity that starts the game.
     */
    public static Activity getMainActivity() {
        return mainActivity;
    }

    public static void setMainActivity(Activity activity) {
        mainActivity = activity;
    }
}
