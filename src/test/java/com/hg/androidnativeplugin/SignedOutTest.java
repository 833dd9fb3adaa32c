/*
 * Checks every job with no player signed in: the account status and the save, refresh and delete
 * callbacks.
 */
package com.hg.androidnativeplugin;

import static com.hg.androidnativeplugin.CloudSaveExample.idle;
import static com.hg.androidnativeplugin.ShadowCloudSave.last;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A class of its own: GoogleSignIn keeps the first account it reads for the JVM's life.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCloudSave.class)
public class SignedOutTest {
    @Test
    public void everyJobReportsNobodySignedIn() {
        CloudSaveExample.start("");
        CloudSave.getAccountStatus();
        // Status 3 here, against 1 in the signed-in tests.
        assertEquals("0 0 3", last.get("onAccountStatusReceived"));

        CloudSave.saveData();
        CloudSave.refresh();
        CloudSave.deleteData();
        // One idle runs the listeners of all three jobs, since each callback is kept under its own
        // key.
        idle();
        // Each job expects the pair FailuresTest gets for an ApiException of status 4.
        assertEquals("100 4", last.get("onDataSaved"));
        assertEquals("100 4", last.get("onDataReceived"));
        assertEquals("100 4", last.get("onDataDeleted"));
    }
}
