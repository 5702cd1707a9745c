// Stand-in for Google Play services Block Store (play-services-auth-blockstore), which only works
// with Play services on a device. It keeps the bytes per key in this process's memory.
package com.google.android.gms.auth.blockstore;

public class StoreBytesData {
    private final byte[] bytes;
    private final String key;

    private StoreBytesData(byte[] bytes, String key) {
        this.bytes = bytes;
        this.key = key;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getKey() {
        return key;
    }

    public static class Builder {
        private byte[] bytes;
        private String key;

        public Builder setBytes(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        /** There is no cloud here: the bytes stay on this machine either way. */
        public Builder setShouldBackupToCloud(boolean shouldBackupToCloud) {
            return this;
        }

        public StoreBytesData build() {
            return new StoreBytesData(bytes, key);
        }
    }
}
