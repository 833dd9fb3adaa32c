/*
 * Stand-in for the Play Games Services client (play-services-games), which no registry serves,
 * and for the saved-games service behind it, which cannot be had here.
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SnapshotsClient {
    // On a conflict the service keeps the version that was modified last.
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    // The service's status code for a title that the player has no snapshot under.
    private static final int SNAPSHOT_NOT_FOUND = 26570;

    // The service's side: each player's committed snapshots by title, for the life of the process.
    private static final Map<String, Map<String, Snapshot>> stores = new HashMap<>();

    private final Map<String, Snapshot> store;

    SnapshotsClient(GoogleSignInAccount account) {
        store = account == null ? null : stores.computeIfAbsent(account.getEmail(), k -> new LinkedHashMap<>());
    }

    /**
     * The conflict policy resolves conflicts in the service, so a result always carries data; one
     * without data is a conflict left to the caller.
     */
    public static class DataOrConflict<T> {
        private final T data;

        public DataOrConflict(T data) { this.data = data; }

        public boolean isConflict() { return data == null; }
        public T getData() { return data; }
    }

    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        return call(() -> {
            List<SnapshotMetadata> list = new ArrayList<>();
            for (Snapshot snapshot : store.values()) {
                list.add(snapshot.getMetadata());
            }
            // The store is the service itself, so its listing is never stale.
            return new AnnotatedData<>(new SnapshotMetadataBuffer(list), false);
        });
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata, int conflictPolicy) {
        return open(metadata.getTitle(), false, conflictPolicy);
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        return call(() -> {
            Snapshot stored = store.get(name);
            if (stored == null && !createIfNotFound) {
                throw new ApiException(new Status(SNAPSHOT_NOT_FOUND));
            }
            // The caller works on a copy: nothing it writes is kept until it commits.
            return new DataOrConflict<>(stored == null
                    ? new Snapshot(new SnapshotMetadata(name, "", 0), new byte[0])
                    : new Snapshot(stored.getMetadata(), stored.getSnapshotContents().readFully()));
        });
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return call(() -> null);
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        return call(() -> {
            SnapshotMetadata old = snapshot.getMetadata();
            String description = change.getDescription() != null ? change.getDescription() : old.getDescription();
            SnapshotMetadata metadata = new SnapshotMetadata(old.getTitle(), description, System.currentTimeMillis());
            store.put(old.getTitle(), new Snapshot(metadata, snapshot.getSnapshotContents().readFully()));
            return metadata;
        });
    }

    /**
     * Answers the deleted snapshot's id, which is its title here.
     */
    public Task<String> delete(SnapshotMetadata metadata) {
        return call(() -> {
            if (store.remove(metadata.getTitle()) == null) {
                throw new ApiException(new Status(SNAPSHOT_NOT_FOUND));
            }
            return metadata.getTitle();
        });
    }

    private <T> Task<T> call(Callable<T> job) {
        try {
            // Without a signed-in player the service refuses every call.
            if (store == null) {
                throw new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
            }
            return Tasks.forResult(job.call());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
