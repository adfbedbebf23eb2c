/*
 * An immutable value holding license settings, with structural equality, a readable toString and a
 * JSON form. toJson writes the five fields under snake_case keys, such as license_ttl_seconds and
 * offline_grace_seconds. This ties the Java field names to the JSON names used elsewhere.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

public final class Config {
    public final boolean licenseEnabled;
    public final String message;
    public final String minVersion;
    public final long ttlSeconds;
    public final long graceSeconds;

    public Config(boolean licenseEnabled, String minVersion, long ttlSeconds, long graceSeconds, String message) {
        this.licenseEnabled = licenseEnabled;
        this.minVersion = minVersion;
        this.ttlSeconds = ttlSeconds;
        this.graceSeconds = graceSeconds;
        this.message = message;
    }

    public final JSONObject toJson() throws JSONException {
        // Each put returns the same JSONObject, so the chain fills and returns one object.
        JSONObject put = new JSONObject().put("license_enabled", this.licenseEnabled).put("min_version", this.minVersion).put("license_ttl_seconds", this.ttlSeconds).put("offline_grace_seconds", this.graceSeconds).put("message", this.message);
        return put;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Config)) {
            return false;
        }
        Config config = (Config) other;
        if (this.licenseEnabled != config.licenseEnabled) {
            return false;
        }
        // areEqual treats two nulls as equal, so equals accepts null strings.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.minVersion, config.minVersion)) {
            return false;
        }
        if (this.ttlSeconds != config.ttlSeconds) {
            return false;
        }
        if (this.graceSeconds != config.graceSeconds) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.message, config.message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the same five fields that equals compares, using the usual multiplier of 31, so
        // equal objects hash equally. minVersion and message must be non-null here, or hashCode
        // throws NullPointerException even though equals does not.
        return this.message.hashCode() + ((Long.hashCode(this.graceSeconds) + ((Long.hashCode(this.ttlSeconds) + ((this.minVersion.hashCode() + ((Boolean.hashCode(this.licenseEnabled) + 0) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Prints every field, including the message text.
        return "Config(licenseEnabled=" + this.licenseEnabled + ", minVersion=" + this.minVersion + ", ttlSeconds=" + this.ttlSeconds + ", graceSeconds=" + this.graceSeconds + ", message=" + this.message + ")";
    }
}
