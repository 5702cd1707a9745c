// Stand-in for Google Play services Block Store (play-services-auth-blockstore), which only works
// with Play services on a device. It keeps the bytes per key in this process's memory.
package com.google.android.gms.auth.blockstore;

import java.util.List;

public class RetrieveBytesRequest {
    private final List<String> keys;

    private RetrieveBytesRequest(List<String> keys) {
        this.keys = keys;
    }

    public List<String> getKeys() {
        return keys;
    }

    public static class Builder {
        private List<String> keys;

        public Builder setKeys(List<String> keys) {
            this.keys = keys;
            return this;
        }

        public RetrieveBytesRequest build() {
            return new RetrieveBytesRequest(keys);
        }
    }
}
