/*
 * Replaces CloudSave's four native callbacks so tests can observe them: each prints its arguments
 * and stores its codes under its own name in last.
 */
package com.hg.androidnativeplugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the engine's native side: prints each callback and keeps its last values, as
 * "resultCode nativeCode" (and " status" for the account), for the checks.
 */
@Implements(CloudSave.class)
public class ShadowCloudSave {
    /**
     * Keys are callback names and nothing is removed, so each entry holds the most recent call of
     * that callback until it fires again.
     */
    static final Map<String, String> last = new HashMap<>();

    @Implementation
    protected static void onAccountStatusReceived(int resultCodeValue, int nativeCode, String nativeDomain, int status) {
        // The status is passed with a leading space so the stored string gains a third field; for
        // example 0, 0 and 1 become "0 0 1".
        report("onAccountStatusReceived", resultCodeValue, nativeCode, nativeDomain, " " + status);
    }

    @Implementation
    protected static void onDataReceived(int resultCodeValue, int nativeCode, String nativeDomain) {
        report("onDataReceived", resultCodeValue, nativeCode, nativeDomain, "");
    }

    @Implementation
    protected static void onDataDeleted(int resultCodeValue, int nativeCode, String nativeDomain) {
        report("onDataDeleted", resultCodeValue, nativeCode, nativeDomain, "");
    }

    @Implementation
    protected static void onDataSaved(int resultCodeValue, int nativeCode, String nativeDomain) {
        report("onDataSaved", resultCodeValue, nativeCode, nativeDomain, "");
    }

    /**
     * The domain is printed but left out of the stored string, so checks compare only the codes
     * and the account status.
     */
    private static void report(String callback, int resultCodeValue, int nativeCode, String nativeDomain, String status) {
        System.out.println(callback + ": result " + resultCodeValue + ", native code " + nativeCode
                + ", domain " + nativeDomain + (status.isEmpty() ? "" : ", account status" + status));
        last.put(callback, resultCodeValue + " " + nativeCode + status);
    }
}
