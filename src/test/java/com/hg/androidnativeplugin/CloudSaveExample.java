package com.hg.androidnativeplugin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.hg.coreframework.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Does the engine's part under Robolectric: starts the game's activity, signs in the player named
 * by -Dplayer (nobody when empty) and calls each job in the order an engine would. The shadow
 * prints the callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCloudSave.class)
public class CloudSaveExample {
    static void start(String player) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Platform.setMainActivity(activity);
        if (!player.isEmpty()) {
            // What a successful Play Games sign-in leaves on the device.
            Storage.getInstance(activity).saveDefaultGoogleSignInAccount(
                    GoogleSignInAccount.fromAccount(new Account(player, "com.google")),
                    GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        }
    }

    // Task listeners run on the main looper.
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        start(System.getProperty("player", ""));
        CloudSave.getAccountStatus();

        CloudSave.setSaveData(System.getProperty("data", "").getBytes(UTF_8));
        CloudSave.setMetaData(System.getProperty("meta", "").getBytes(UTF_8));
        CloudSave.saveData();
        idle();

        CloudSave.refresh();
        idle();
        System.out.println("save data: \"" + new String(CloudSave.getSaveData(), UTF_8) + "\", " + CloudSave.getSaveDataSize() + " bytes");
        System.out.println("metadata: \"" + new String(CloudSave.getMetaData(), UTF_8) + "\", " + CloudSave.getMetaDataSize() + " bytes");
        System.out.println("dataExists: " + CloudSave.dataExists()
                + (CloudSave.dataExists() ? ", modified at " + CloudSave.getModifiedTime() : ""));

        CloudSave.deleteData();
        idle();
        CloudSave.refresh();
        idle();
        System.out.println("dataExists: " + CloudSave.dataExists());
    }
}
