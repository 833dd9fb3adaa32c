/*
 * Drives CloudSave's error paths by shadowing the snapshots client so that its listing fails or
 * comes back stale, or its open gives no data, and by making snapshot contents unreadable. Each
 * case is read off the result and native codes recorded for onDataReceived or onDataSaved. The
 * static switches are reset before every test, so one case's setting does not carry into the next.
 */
package com.hg.androidnativeplugin;

import static com.hg.androidnativeplugin.CloudSaveExample.idle;
import static com.hg.androidnativeplugin.ShadowCloudSave.last;
import static org.junit.Assert.assertEquals;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCloudSave.class, FailuresTest.ShadowSnapshotsClient.class})
public class FailuresTest {
    /**
     * Makes the snapshots service fail, answer a stale listing of "slot0" or open it in conflict
     * (unless given a snapshot to open), so that CloudSave's own branches run.
     */
    @Implements(SnapshotsClient.class)
    public static class ShadowSnapshotsClient {
        /**
         * When set, load fails with this exception instead of answering the listing.
         */
        static Exception failure;
        static boolean stale;
        /**
         * Snapshot handed back by open; null yields a result without data, which DataOrConflict
         * reports as a conflict.
         */
        static Snapshot opened;

        @Implementation
        protected Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
            if (failure != null) {
                return Tasks.forException(failure);
            }
            // One entry named slot0 with timestamp 1, listed whatever the sign-in state, since
            // this method replaces the one that checks for an account.
            SnapshotMetadataBuffer buffer = new SnapshotMetadataBuffer(List.of(new SnapshotMetadata("slot0", "", 1)));
            return Tasks.forResult(new AnnotatedData<>(buffer, stale));
        }

        // Opening by metadata goes through this one too.
        @Implementation
        protected Task<SnapshotsClient.DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
            return Tasks.forResult(new SnapshotsClient.DataOrConflict<Snapshot>(opened));
        }

        @Implementation
        protected Task<Void> discardAndClose(Snapshot snapshot) {
            return Tasks.forResult(null);
        }
    }

    @Implements(SnapshotContents.class)
    public static class ShadowUnreadableContents {
        @Implementation
        protected byte[] readFully() throws IOException {
            throw new IOException("unreadable");
        }
    }

    @Before
    public void start() {
        // Nobody is signed in, but the shadowed calls never check for an account, so the failure
        // set up by each test is what its refresh meets.
        CloudSaveExample.start("");
        ShadowSnapshotsClient.failure = null;
        ShadowSnapshotsClient.stale = false;
        ShadowSnapshotsClient.opened = null;
    }

    // The failure stays set until the next test's reset; each call here overwrites it before
    // refreshing.
    private static String refreshFailingWith(Exception failure) {
        ShadowSnapshotsClient.failure = failure;
        CloudSave.refresh();
        idle();
        return last.get("onDataReceived");
    }

    private static ApiException api(int statusCode) {
        return new ApiException(new Status(statusCode));
    }

    @Test
    public void apiStatusCodesMapToResultCodes() {
        // In each case the native code carries the status code while the result code groups them:
        // 4 and 5 give 100, 6 gives 200, 7 gives 300, 16 gives 2, 17 gives 303, and 8 gives 1.
        assertEquals("100 4", refreshFailingWith(api(4)));
        assertEquals("100 5", refreshFailingWith(api(5)));
        assertEquals("200 6", refreshFailingWith(api(6)));
        assertEquals("300 7", refreshFailingWith(api(7)));
        assertEquals("2 16", refreshFailingWith(api(16)));
        assertEquals("303 17", refreshFailingWith(api(17)));
        assertEquals("1 8", refreshFailingWith(api(8)));
    }

    @Test
    public void otherThrowablesAreUnknownUnlessTheyWrapAnApiException() {
        assertEquals("1 0", refreshFailingWith(new IllegalStateException("broken")));
        // A plain exception gives result 1 with native code 0, while an ExecutionException around
        // an ApiException is reported as that ApiException, here the same pair as status 7.
        assertEquals("300 7", refreshFailingWith(new ExecutionException(api(7))));
    }

    @Test
    public void staleListingAndConflictsAreReported() {
        ShadowSnapshotsClient.stale = true;
        CloudSave.refresh();
        idle();
        // A stale listing is expected as result 300 with native code 666.
        assertEquals("300 666", last.get("onDataReceived"));

        ShadowSnapshotsClient.stale = false;
        CloudSave.refresh();
        idle();
        assertEquals("200 999", last.get("onDataReceived"));

        // With opened still null the open is a conflict, and saving is expected to report the same
        // pair as the conflicted refresh.
        CloudSave.saveData();
        idle();
        assertEquals("200 999", last.get("onDataSaved"));
    }

    @Test
    @Config(shadows = ShadowUnreadableContents.class)
    public void unreadableSlotEndsTheRefreshWithTheError() {
        // A snapshot to open, so the refresh gets past the conflict and reaches readFully, which
        // throws here.
        ShadowSnapshotsClient.opened = new Snapshot(new SnapshotMetadata("slot0", "", 1), new byte[0]);
        CloudSave.refresh();
        idle();
        // The IOException is expected like any non-API exception, as result 1 with native code 0,
        // and no bytes are kept.
        assertEquals("1 0", last.get("onDataReceived"));
        assertEquals(0, CloudSave.getSaveDataSize());
    }
}
