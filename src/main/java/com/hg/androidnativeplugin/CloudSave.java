/*
 * Mirrors one Play Games saved-game slot named "slot0" for native code and reports each
 * asynchronous outcome through native callbacks. The slot's snapshot metadata, a metadata byte
 * blob and a save-data byte blob are held in static single-element arrays shared by every call and
 * callback. refresh clears that cache, loads all snapshot metadata, matches titles to slots and
 * decodes the Base64 description into the metadata bytes, then chains refreshOpen and refreshClose
 * to read the slot's contents before reporting through onDataReceived. saveData writes the cached
 * bytes back and deleteData removes the cached snapshot. Native code reads and sets the blobs
 * through the getters and setters between these calls.
 */
package com.hg.androidnativeplugin;

import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.hg.coreframework.Platform;
import com.hg.coreframework.PlayGamesManager;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public final class CloudSave {
    private static final String LOG_TAG = "CloudSave";

    /**
     * Status reported to native code as its int value; getAccountStatus yields only AVAILABLE or
     * NO_ACCOUNT, based on sign-in state.
     */
    private enum AccountStatus {
        COULD_NOT_DETERMINE(0),
        AVAILABLE(1),
        RESTRICTED(2),
        NO_ACCOUNT(3);

        private int value;
        AccountStatus(int value) { this.value = value; }
        public int getValue() { return this.value; }
    }

    /**
     * Outcome categories passed to the native callbacks as their int values, grouped by hundreds
     * into general, account, data and network cases.
     */
    private enum ResultCode {
        SUCCESS(0),
        UNKNOWN_ERROR(1),
        CANCELLED(2),
        NOT_AUTHENTICATED(100),
        ACCOUNT_RESTRICTED(101),
        PERMISSION_FAILURE(102),
        CONFLICT(200),
        QUOTA_EXCEEDED(201),
        NETWORK_FAILURE(300),
        NETWORK_UNAVAILABLE(301),
        SERVER_ERROR(302),
        SERVICE_UNAVAILABLE(303);

        private int value;
        ResultCode(int value) { this.value = value; }
        public int getValue() { return this.value; }
    }

    /**
     * Carries the mapped category together with the raw Play Services status code and a
     * descriptive domain string; the no-argument form means success with code 0 and a null domain.
     */
    private static class Result {
        private ResultCode resultCode;
        private int nativeCode;
        private String nativeDomain;

        public Result() {
            this(ResultCode.SUCCESS, 0, null);
        }

        public Result(ResultCode resultCode, int nativeCode, String nativeDomain) {
            this.resultCode = resultCode;
            this.nativeCode = nativeCode;
            this.nativeDomain = nativeDomain;
        }

        public ResultCode getResultCode() { return resultCode; }
        public int getNativeCode() { return nativeCode; }
        public String getNativeDomain() { return nativeDomain; }
    }

    /**
     * Index is the slot number, so a length of 1 means refresh only matches the title "slot0"; the
     * arrays are final but their elements are replaced by refresh, the setters and a successful
     * save.
     */
    private static final SnapshotMetadata[] snapshots = new SnapshotMetadata[1];

    private static final byte[][]           metaData = new byte[1][];
    private static final byte[][]           saveData = new byte[1][];

    @NonNull
    private static SnapshotsClient getSnapshotsClient() {
        // Builds a client for each call from the current main activity and sign-in account, so it
        // follows whichever account is signed in at that moment.
        return Games.getSnapshotsClient(Platform.getMainActivity(), PlayGamesManager.getSignInAccount());
    }

    @NonNull
    private static Result getResult(@NonNull Throwable throwable) {
        // Task failures can wrap the real error, so this unwraps it recursively and maps the cause
        // instead.
        if (throwable instanceof ExecutionException) {
            return getResult(throwable.getCause());
        }

        ResultCode  resultCode = ResultCode.UNKNOWN_ERROR;
        int         nativeCode = 0;
        // Example: an ApiException with no cause gets its own toString as the domain; a wrapped
        // exception gets its cause's toString.
        String      domain     = throwable.getCause() != null ? throwable.getCause().toString() : throwable.toString();

        // Only ApiException sets nativeCode; any other exception, such as an IOException from
        // reading contents, stays UNKNOWN_ERROR with code 0, and unlisted status codes keep
        // UNKNOWN_ERROR but still pass the raw status, e.g. NETWORK_ERROR maps to NETWORK_FAILURE
        // (300) with that status as nativeCode.
        if (throwable instanceof ApiException) {
            // map API status codes to the native result codes
            switch (nativeCode = ((ApiException) throwable).getStatusCode()) {
                case CommonStatusCodes.SIGN_IN_REQUIRED:
                case CommonStatusCodes.INVALID_ACCOUNT:
                    resultCode = ResultCode.NOT_AUTHENTICATED;
                    break;
                case CommonStatusCodes.RESOLUTION_REQUIRED:
                    resultCode = ResultCode.CONFLICT;
                    break;
                case CommonStatusCodes.NETWORK_ERROR:
                    resultCode = ResultCode.NETWORK_FAILURE;
                    break;
                case CommonStatusCodes.CANCELED:
                    resultCode = ResultCode.CANCELLED;
                    break;
                case CommonStatusCodes.API_NOT_CONNECTED:
                    resultCode = ResultCode.SERVICE_UNAVAILABLE;
                    break;
            }
        }

        return new Result(resultCode, nativeCode, domain);
    }

    public static void getAccountStatus() {
        // Answers synchronously from the sign-in flag, always with a success result.
        onAccountStatusReceived(new Result(), PlayGamesManager.isSignedIn() ? AccountStatus.AVAILABLE : AccountStatus.NO_ACCOUNT);
    }

    public static void refresh() {
        Log.d(LOG_TAG, "Refresh...");

        // Reset before loading so a failed load or a missing slot leaves no earlier data behind;
        // empty arrays rather than null keep the size getters at 0.
        for (int i = 0; i < snapshots.length; i++) {
            snapshots[i] = null;
            metaData[i] = new byte[0];
            saveData[i] = new byte[0];
        }

        // Passing true forces a reload from the server instead of using locally cached metadata.
        getSnapshotsClient().load(true)
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(LOG_TAG, "Refresh failed!", e);
                    onDataReceived(getResult(e));
                }
            })
            .addOnSuccessListener(new OnSuccessListener<AnnotatedData<SnapshotMetadataBuffer>>() {
                @Override
                public void onSuccess(AnnotatedData<SnapshotMetadataBuffer> annotatedData) {
                    // Stale data is reported as a network failure and the chain stops; the buffer
                    // is released on both branches.
                    if (annotatedData.isStale()) {
                        Log.w(LOG_TAG, "Refresh data is stale!");
                        annotatedData.get().release();
                        onDataReceived(new Result(ResultCode.NETWORK_FAILURE, 666, "StaleAnnotatedData"));
                    } else {
                        Log.d(LOG_TAG, "Refresh successful! Found " + annotatedData.get().getCount() + " Snapshots");

                        for (int i = 0; i < annotatedData.get().getCount(); i++) {
                            SnapshotMetadata metadata = annotatedData.get().get(i);
                            for (int j = 0; j < snapshots.length; j++) {
                                // freeze() makes a copy that stays valid after the buffer is
                                // released below; a title matching no slot index is ignored.
                                if (metadata.getTitle().equals("slot" + j)) {
                                    snapshots[j] = metadata.freeze();
                                    break;
                                }
                            }
                        }
                        annotatedData.get().release();

                        for (int i = 0; i < snapshots.length; i++) {
                            SnapshotMetadata metadata = snapshots[i];
                            if (metadata != null) {
                                // The description holds the Base64 text that saveData writes, so
                                // this restores the metadata bytes exactly.
                                metaData[i] = Base64.decode(metadata.getDescription(), Base64.DEFAULT);
                            }
                        }

                        // Starts the sequential read chain at slot 0; the success callback fires
                        // only when the chain ends.
                        refreshOpen(0);
                    }
                }
            });
    }

    private static void refreshOpen(final int index) {
        // Ends the recursion after slot 0 and reports success; a failure at any step reports its
        // own result and stops the chain, so the success callback is not reached.
        if (index > 0)  { // only slot 0 is read
            refreshCallHandler();
            return;
        }

        SnapshotMetadata metadata = snapshots[index];
        // A slot that was not found is skipped, so refresh still succeeds with empty byte arrays.
        if (metadata == null) {
            refreshOpen(index + 1);
        } else {
            // Any conflict the policy leaves unresolved is reported as CONFLICT and the chain
            // stops.
            getSnapshotsClient().open(metadata, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(LOG_TAG,"Failed to open slot " + index, e);
                        onDataReceived(getResult(e));
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict) {
                        if (dataOrConflict.isConflict()) {
                            onDataReceived(new Result(ResultCode.CONFLICT, 999, "SnapshotConflict"));
                        } else {
                            Snapshot snapshot = dataOrConflict.getData();

                            try {
                                // On an IOException the error is reported and the chain stops
                                // here.
                                saveData[index] = snapshot.getSnapshotContents().readFully();
                            } catch (IOException e) {
                                Log.e(LOG_TAG, "Failed reading slot " + index, e);
                                onDataReceived(getResult(e));
                                return;
                            }

                            refreshClose(index, snapshot);
                        }
                    }
                });
        }
    }

    private static void refreshClose(final int index, Snapshot snapshot) {
        // Discards rather than commits, because reading must not change the stored snapshot; only
        // a successful close advances to the next index.
        getSnapshotsClient().discardAndClose(snapshot)
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(LOG_TAG, "Failed closing slot " + index, e);
                    onDataReceived(getResult(e));
                }
            })
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    refreshOpen(index + 1);
                }
            });
    }

    private static void refreshCallHandler() {
        onDataReceived(new Result());
    }

    public static long getCreatedTime() {
        return 0; // no creation time is tracked for snapshots
    }

    public static long getModifiedTime() {
        // Requires snapshots[0] to be set, which dataExists reports, i.e. after a refresh that
        // found slot0 or after a successful save.
        return snapshots[0].getLastModifiedTimestamp();
    }

    private static void onAccountStatusReceived(@NonNull Result result, AccountStatus accountStatus) {
        // Each wrapper unpacks a Result into the primitive arguments the native method takes.
        onAccountStatusReceived(result.getResultCode().getValue(), result.getNativeCode(), result.getNativeDomain(), accountStatus.getValue());
    }

    private static void onDataReceived(@NonNull Result result) {
        onDataReceived(result.getResultCode().getValue(), result.getNativeCode(), result.getNativeDomain());
    }

    private static void onDataDeleted(@NonNull Result result) {
        onDataDeleted(result.getResultCode().getValue(), result.getNativeCode(), result.getNativeDomain());
    }

    private static void onDataSaved(@NonNull Result result) {
        onDataSaved(result.getResultCode().getValue(), result.getNativeCode(), result.getNativeDomain());
    }

    public static boolean dataExists() {
        // True after a refresh that found slot0 or after a successful save; refresh clears it
        // first.
        return snapshots[0] != null;
    }

    public static void saveData() {
        final SnapshotsClient snapshotsClient = getSnapshotsClient();

        // Opens by name with createIfNotFound set to true, so the first save creates slot0 even
        // when no refresh found it.
        snapshotsClient.open("slot0", true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(LOG_TAG, "Opening slot 0 failed!", e);
                    onDataSaved(getResult(e));
                }
            })
            .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> result) {
                    if (result.isConflict()) {
                        onDataSaved(new Result(ResultCode.CONFLICT, 999, "Conflict"));
                    } else {
                        Log.d(LOG_TAG, "Opening slot 0 successful!");
                        Snapshot snapshot = result.getData();
                        // Writes whatever saveData[0] currently holds, an empty array after a
                        // refresh that found no slot unless setSaveData was called.
                        snapshot.getSnapshotContents().writeBytes(saveData[0]);

                        // Stored as the description so refresh can Base64-decode it back into
                        // metaData[0]; requires metaData[0] to be set, by refresh or setMetaData.
                        String description = Base64.encodeToString(metaData[0], Base64.DEFAULT);

                        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                .setDescription(description)
                                .build();

                        snapshotsClient.commitAndClose(snapshot, metadataChange)
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.e(LOG_TAG, "Committing slot 0 failed!", e);
                                        onDataSaved(getResult(e));
                                    }
                                })
                                .addOnSuccessListener(new OnSuccessListener<SnapshotMetadata>() {
                                    @Override
                                    public void onSuccess(SnapshotMetadata snapshotMetadata) {
                                        Log.d(LOG_TAG, "Committing slot 0 successful!");
                                        // Caching the committed metadata lets dataExists and
                                        // getModifiedTime reflect the save without another
                                        // refresh.
                                        snapshots[0] = snapshotMetadata;
                                        onDataSaved(new Result());
                                    }
                                });
                    }
                }
            });
    }

    public static void deleteData() {
        // Requires snapshots[0] to be set; on success the cached metadata and byte arrays are left
        // as they are until the next refresh.
        getSnapshotsClient().delete(snapshots[0])
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(LOG_TAG, "Deleting slot 0 failed!", e);
                    onDataDeleted(getResult(e));
                }
            })
            .addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String deletedSnapshot) {
                    Log.d(LOG_TAG, "Deleting slot 0 successful!");
                    onDataDeleted(new Result());
                }
            });
    }

    // Meta Data

    public static int getMetaDataSize() {
        // metaData[0] is null until the first refresh or setMetaData, so call one of those first.
        return metaData[0].length;
    }

    public static byte[] getMetaData() {
        return metaData[0];
    }

    public static void setMetaData(byte[] data) {
        // Stores the array as given; it is what the next saveData encodes into the description.
        metaData[0] = data;
    }

    // Save Data

    public static int getSaveDataSize() {
        // saveData[0] is null until the first refresh or setSaveData.
        return saveData[0].length;
    }

    public static byte[] getSaveData() {
        return saveData[0];
    }

    public static void setSaveData(byte[] data) {
        // Stores the array as given; it is what the next saveData writes as the snapshot contents.
        saveData[0] = data;
    }

    /**
     * Implemented in native code; each receives the ResultCode value, the raw status code and the
     * domain, and the account variant also receives the AccountStatus value.
     */
    private static native void onAccountStatusReceived(int resultCodeValue, int nativeCode, String nativeDomain, int status);
    private static native void onDataReceived(int resultCodeValue, int nativeCode, String nativeDomain);
    private static native void onDataDeleted(int resultCodeValue, int nativeCode, String nativeDomain);
    private static native void onDataSaved(int resultCodeValue, int nativeCode, String nativeDomain);
}
