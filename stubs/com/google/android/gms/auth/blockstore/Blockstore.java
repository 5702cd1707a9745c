// Stand-in for Google Play services Block Store (play-services-auth-blockstore), which only works
// with Play services on a device. It keeps the bytes per key in this process's memory.
package com.google.android.gms.auth.blockstore;

import android.content.Context;

public final class Blockstore {
    private Blockstore() {
    }

    public static BlockstoreClient getClient(Context context) {
        return new BlockstoreClient();
    }
}
