/*
 * Worker body that opens a MediaDrm session for a fixed scheme UUID and publishes what it reads
 * through a shared AtomicReference instead of its return value. Mode 0 produces only the id,
 * formatted with HexByteFunction(2). Other modes build a diagnostic JSONObject whose id is
 * formatted with HexByteFunction(4). Every path releases the MediaDrm it created and returns Unit.
 */
package app.ui;

import android.media.MediaDrm;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/*
 * Reads the Widevine DRM "deviceUniqueId" property. Mode 0 stores the
 * formatted id (or null on failure); any other mode stores a JSON report
 * with the id, its length, the DRM vendor and version, or the error.
 */
public final class DeviceInfoTask implements Function0<Object> {
    public final int mode;
    /**
     * Shared output slot: a String or null in mode 0, a JSONObject in any other mode.
     */
    public final AtomicReference result;

    public DeviceInfoTask(final AtomicReference result, final int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public Object invoke() {
        try {
            switch (this.mode) {
                case 0: {
                    MediaDrm drm = null;
                    try {
                        drm = new MediaDrm(UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"));
                        final byte[] id = drm.getPropertyByteArray("deviceUniqueId");
                        Intrinsics.checkNotNullExpressionValue(id, "getPropertyByteArray(...)");
                        // A limit of -1 means joinToString never truncates, so the ... marker
                        // never appears; bytes are joined with no separator.
                        this.result.set(ArraysKt.joinToString(id, "", "", "", -1, "...", new HexByteFunction(2)));
                    } catch (final Throwable ignored) { this.result.set(null); }
                    finally {
                        // release runs whether or not reading succeeded, and its own errors are
                        // ignored so they cannot replace the outcome already stored.
                        if (drm != null) {
                            try { drm.release(); } catch (final Throwable ignored) { }
                        }
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    final JSONObject report = new JSONObject();
                    MediaDrm drm = null;
                    try {
                        drm = new MediaDrm(UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"));
                        final byte[] id = drm.getPropertyByteArray("deviceUniqueId");
                        Intrinsics.checkNotNullExpressionValue(id, "getPropertyByteArray(...)");
                        report.put("device_unique_id", ArraysKt.joinToString(id, "", "", "", -1, "...", new HexByteFunction(4)));
                        // length is the byte count of the raw id, not the length of the formatted
                        // string.
                        report.put("length", id.length);
                        String vendor;
                        // vendor and version are read separately, so a device that lacks either
                        // property still yields the id, with an empty string in its place.
                        try {
                            vendor = drm.getPropertyString("vendor");
                        } catch (final Throwable ignored) {
                            vendor = null;
                        }
                        report.put("vendor", vendor == null ? "" : vendor);
                        String version;
                        try {
                            version = drm.getPropertyString("version");
                        } catch (final Throwable ignored) {
                            version = null;
                        }
                        report.put("version", version != null ? version : "");
                    } catch (final Throwable e) {
                        report.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
                    } finally {
                        if (drm != null) {
                            try { drm.release(); } catch (final Throwable ignored) { }
                        }
                    }
                    this.result.set(report);
                    return Unit.INSTANCE;
                }
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
