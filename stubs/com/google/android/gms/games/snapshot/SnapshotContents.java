/*
 * Stand-in for the Play Games Services client (play-services-games), which no registry serves,
 * and for the saved-games service behind it, which cannot be had here.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes;
    }

    // Copies, so that the caller's array and the stored one never change each other.
    public byte[] readFully() throws IOException {
        return bytes.clone();
    }

    public void writeBytes(byte[] content) {
        bytes = content.clone();
    }
}
