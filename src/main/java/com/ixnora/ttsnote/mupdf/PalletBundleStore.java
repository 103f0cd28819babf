package com.ixnora.ttsnote.mupdf;

import android.os.Bundle;
import android.util.SparseArray;

/**
 * Hands a Bundle from one screen to the next by number, for contents too large for an Intent
 * (a document's whole outline): the sender puts it and passes the number as the "PALLETBUNDLE"
 * extra, the receiver gets it. It stays until the sender removes it, so a receiver that is
 * recreated finds it again.
 */
public final class PalletBundleStore {
    private static final SparseArray<Bundle> bundles = new SparseArray<>();
    private static int nextId;

    private PalletBundleStore() {
    }

    public static synchronized int put(Bundle bundle) {
        int id = nextId++;
        bundles.put(id, bundle);
        return id;
    }

    /** The bundle put under id, or null. */
    public static synchronized Bundle get(int id) {
        return bundles.get(id);
    }

    public static synchronized void remove(int id) {
        bundles.remove(id);
    }
}
