// Stand-in for Google Play services Block Store (play-services-auth-blockstore), which only works
// with Play services on a device. It keeps the bytes per key in this process's memory.
package com.google.android.gms.auth.blockstore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class BlockstoreClient {
    /** Shared by all clients, as the device's store is. */
    private static final Map<String, byte[]> STORE = new HashMap<>();

    /** Answers the number of bytes stored. */
    public Task<Integer> storeBytes(StoreBytesData data) {
        synchronized (STORE) {
            STORE.put(data.getKey(), data.getBytes().clone());
        }
        return Tasks.forResult(data.getBytes().length);
    }

    /** Answers the entries of the requested keys that are stored; absent keys are left out. */
    public Task<RetrieveBytesResponse> retrieveBytes(RetrieveBytesRequest request) {
        Map<String, RetrieveBytesResponse.BlockstoreData> found = new HashMap<>();
        synchronized (STORE) {
            for (String key : request.getKeys()) {
                byte[] bytes = STORE.get(key);
                if (bytes != null) {
                    found.put(key, new RetrieveBytesResponse.BlockstoreData(bytes.clone()));
                }
            }
        }
        return Tasks.forResult(new RetrieveBytesResponse(found));
    }

    /** Answers whether any of the keys was stored. */
    public Task<Boolean> deleteBytes(DeleteBytesRequest request) {
        boolean deleted = false;
        synchronized (STORE) {
            for (String key : request.getKeys()) {
                deleted |= STORE.remove(key) != null;
            }
        }
        return Tasks.forResult(deleted);
    }
}
