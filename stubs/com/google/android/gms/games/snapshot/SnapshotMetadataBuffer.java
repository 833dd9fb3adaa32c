/*
 * Stand-in for the Play Games Services client (play-services-games), which no registry serves,
 * and for the saved-games service behind it, which cannot be had here.
 */
package com.google.android.gms.games.snapshot;

import java.util.List;

public class SnapshotMetadataBuffer {
    private List<SnapshotMetadata> items;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        this.items = items;
    }

    public int getCount() { return items.size(); }
    public SnapshotMetadata get(int index) { return items.get(index); }

    // Drops the listing; only frozen copies of its entries stay usable.
    public void release() { items = List.of(); }
}
