/*
 * Immutable value holder returned by LicenseManager.getDeviceInfo and copied field by field into
 * the auth request JSON; equals, hashCode and toString follow data-class rules over all four
 * fields.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

/*
 * Device identity values sent with register and reset-password requests.
 */
public final class DeviceSnapshot {
    /**
     * key is checked non-null in the constructor; source, model and profile may be null.
     */
    public final String key;
    public final String source;
    public final String model;
    public final String profile;

    public DeviceSnapshot(final String key, final String source, final String model, final String profile) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
        this.source = source;
        this.model = model;
        this.profile = profile;
    }

    /**
     * Compares all four fields null-safely, so two snapshots holding the same values are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceSnapshot)) {
            return false;
        }
        final DeviceSnapshot other = (DeviceSnapshot) o;
        if (!Intrinsics.areEqual(key, other.key)) {
            return false;
        }
        if (!Intrinsics.areEqual(source, other.source)) {
            return false;
        }
        if (!Intrinsics.areEqual(model, other.model)) {
            return false;
        }
        if (!Intrinsics.areEqual(profile, other.profile)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Standard fold with multiplier 31 where null fields count as 0; with only key set the
        // result is key.hashCode() times 29791 (31 cubed), wrapping on int overflow.
        final int i = key.hashCode() * 31;
        final int i1 = ((source == null ? 0 : source.hashCode()) + i) * 31;
        final int i2 = ((model == null ? 0 : model.hashCode()) + i1) * 31;
        return (profile == null ? 0 : profile.hashCode()) + i2;
    }

    @Override
    public String toString() {
        return "Snapshot(key=" + key + ", source=" + source + ", model=" + model + ", profile=" + profile + ")";
    }
}
