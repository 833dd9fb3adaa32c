/*
 * Stand-in for the Play Games Services client (play-services-games), which no registry serves,
 * and for the saved-games service behind it, which cannot be had here.
 */
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(SnapshotMetadata metadata, byte[] bytes) {
        this.metadata = metadata;
        this.contents = new SnapshotContents(bytes);
    }

    public SnapshotMetadata getMetadata() { return metadata; }
    public SnapshotContents getSnapshotContents() { return contents; }
}
