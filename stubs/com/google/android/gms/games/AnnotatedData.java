/*
 * Stand-in for the Play Games Services client (play-services-games), which no registry serves,
 * and for the saved-games service behind it, which cannot be had here.
 */
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;
    private final boolean stale;

    public AnnotatedData(T data, boolean stale) {
        this.data = data;
        this.stale = stale;
    }

    public T get() { return data; }
    public boolean isStale() { return stale; }
}
