/*
 * Stand-in for the Play Games Services client (play-services-games), which no registry serves,
 * and for the saved-games service behind it, which cannot be had here.
 */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final String title;
    private final String description;
    private final long lastModifiedTimestamp;

    public SnapshotMetadata(String title, String description, long lastModifiedTimestamp) {
        this.title = title;
        this.description = description;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public long getLastModifiedTimestamp() { return lastModifiedTimestamp; }

    // A copy that stays valid after its buffer is released.
    public SnapshotMetadata freeze() { return new SnapshotMetadata(title, description, lastModifiedTimestamp); }
}
