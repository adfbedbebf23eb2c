/*
 * An immutable record of a stored license. It holds the payload text, its signature, an expiry
 * value and the Config it carries. equals compares all four fields, and toString prints all four.
 */
package app.ui;

public final class StoredLicense {
    public final Config config;
    public final long expiresAt;
    public final String payload;
    public final String signature;

    public StoredLicense(String payload, String signature, long expiresAt, Config config) {
        this.payload = payload;
        this.signature = signature;
        this.expiresAt = expiresAt;
        this.config = config;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StoredLicense)) {
            return false;
        }
        StoredLicense storedLicense = (StoredLicense) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.payload, storedLicense.payload)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.signature, storedLicense.signature)) {
            return false;
        }
        if (this.expiresAt != storedLicense.expiresAt) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.config, storedLicense.config)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // hashCode dereferences payload, signature and config, so all three must be non-null here,
        // while equals accepts nulls through areEqual. The fields are combined with the usual
        // multiplier of 31.
        return this.config.hashCode() + ((Long.hashCode(this.expiresAt) + ((this.signature.hashCode() + (this.payload.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // The printed form starts with Stored( and includes the signature and the full Config
        // text.
        return "Stored(payload=" + this.payload + ", signature=" + this.signature + ", expiresAt=" + this.expiresAt + ", config=" + this.config + ")";
    }
}
