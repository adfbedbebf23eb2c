/*
 * Keeps a server-signed license in a JSON cache under filesDir and hands it to NativeSecurity,
 * which holds the live license state. activateLicense builds a request from getDeviceInfo and
 * sends it through postJson. It then checks the returned payload's expiry and device binding,
 * installs it natively, and only then writes it with saveLicense and storeDeviceKey.
 * restoreLicense replays the cached payload into NativeSecurity from an application object. Device
 * data is collected once and shared through cachedDeviceInfo. Enforcement applies only to
 * non-debuggable builds where the native layer reports a configured license.
 */
package app.ui

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaDrm
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.zy.pythontest.NativeSecurity
import com.zy.pythontest.ZYApplication
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.json.JSONObject

/** Local cache of the server-signed license, activation against the license server and device identification. */
class LicenseManager {

    /**
     * The companion functions call getDeviceInfo on instance; both instances read and write the
     * same cachedDeviceInfo.
     */
    companion object {
        @JvmField
        val instance = LicenseManager()

        @JvmField
        val defaultInstance = LicenseManager()

        /** Device snapshot shared by all instances once collected. */
        @JvmField
        @Volatile
        var cachedDeviceInfo: DeviceSnapshot? = null

        /**
         * Fallback text for getLicenseMessage when the cache is missing, unreadable or has no
         * non-blank message.
         */
        private const val MESSAGE_ONLY_CACHED = "授权校验未通过，请检查网络后重新登录。"

        /**
         * Store an explicit device key, or derive it from the current device snapshot when null,
         * next to the license cache file (lowercased, written via a temporary file).
         */
        @JvmStatic
        fun storeDeviceKey(context: Context, deviceKey: String?) {
            try {
                // Only a null deviceKey falls back to the snapshot key; a blank non-null key trims
                // to empty and the next line returns without writing. Either key is lowercased
                // before storing.
                val k = (deviceKey?.trim() ?: instance.getDeviceInfo(context).key.trim()).lowercase()
                if (k.isEmpty()) return
                // The key file sits beside license.json in the downloader directory, which
                // getLicenseFile creates.
                val f = File(getLicenseFile(context).parentFile, "device-key")
                val tmp = File(f.parentFile, "device-key.tmp")
                tmp.writeText(k, Charsets.UTF_8)
                // If the rename fails, the key is written straight to the target and the temporary
                // file removed; any I/O error is swallowed.
                if (!tmp.renameTo(f)) {
                    f.writeText(k, Charsets.UTF_8)
                    tmp.delete()
                }
            } catch (_: Throwable) {}
        }

        /** License cache file inside the app's private filesDir. */
        @JvmStatic
        fun getLicenseFile(context: Context): File {
            // mkdirs runs on every call so callers can write to the returned path at once; an
            // existing directory is left as is.
            val dir = File(context.filesDir, "downloader")
            dir.mkdirs()
            return File(dir, "license.json")
        }

        /**
         * True when enforcement is off or the cached config disables the license; otherwise the
         * native layer must hold an active license. Debug builds are exempt.
         */
        @JvmStatic
        fun isLicenseActive(context: Context): Boolean {
            // With enforcement off the answer is true without reading the file, and with no
            // readable cache it is false before the native layer is asked.
            if (!isLicenseEnforced(context)) return true
            val l = readCachedLicense(context) ?: return false
            if (!l.config.licenseEnabled) return true
            return NativeSecurity.licenseActive()
        }

        /**
         * A missing or unreadable cache and a blank message both yield MESSAGE_ONLY_CACHED.
         */
        @JvmStatic
        fun getLicenseMessage(context: Context): String =
            readCachedLicense(context)?.config?.message?.takeIf { it.isNotBlank() } ?: MESSAGE_ONLY_CACHED

        /** Collects the device profile and derives a device key from the media DRM id, or from build data when that is unavailable. */
        @JvmStatic
        fun collectDeviceInfo(context: Context): DeviceSnapshot {
            // Display and memory queries are best-effort; on failure the objects keep their zero
            // defaults, so screen can read "0x0@0" and ram 0.
            val metrics = DisplayMetrics()
            try {
                (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
            } catch (_: Throwable) {}
            val memoryInfo = ActivityManager.MemoryInfo()
            try {
                (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
            } catch (_: Throwable) {}
            // The profile string is sent in tamper reports, and its screen, ram, cores, sensors
            // and cameras values also feed the build-based fallback key.
            val profile = JSONObject()
                .put("ver", 1)
                .put("model", Build.MODEL ?: "")
                .put("brand", Build.BRAND ?: "")
                .put("device", Build.DEVICE ?: "")
                .put("board", Build.BOARD ?: "")
                .put("hardware", Build.HARDWARE ?: "")
                .put("fingerprint", Build.FINGERPRINT ?: "")
                .put("sdk", Build.VERSION.SDK_INT)
                .put("release", Build.VERSION.RELEASE ?: "")
                .put("patch", Build.VERSION.SECURITY_PATCH ?: "")
                .put("screen", "${metrics.widthPixels}x${metrics.heightPixels}@${metrics.densityDpi}")
                .put("ram", memoryInfo.totalMem)
                .put("cores", Runtime.getRuntime().availableProcessors())

            // Each sensor becomes one pipe-separated line, and the lines are sorted before hashing
            // so the digest does not depend on list order. With no sensor service, the empty
            // string is hashed.
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            val sensors = sensorManager?.getSensorList(Sensor.TYPE_ALL) ?: emptyList()
            val sensorLines = sensors.map { sensor ->
                "${sensor.type}|${sensor.name}|${sensor.vendor}|${sensor.version}|${sensor.maximumRange}|${sensor.resolution}"
            }
            profile.put("sensors", sha256Hex(sensorLines.sorted().joinToString("\n")))

            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            // A failure listing cameras gives no ids, and a camera whose characteristics cannot be
            // read is skipped. Unlike the sensor lines, the camera lines are hashed in listing
            // order without sorting.
            val cameraIds: Array<String> =
                (if (cameraManager != null) runCatching { cameraManager.cameraIdList }.getOrNull() else null)
                    ?: emptyArray()
            val cameras = ArrayList<String>()
            for (id in cameraIds) {
                val line = runCatching {
                    cameraManager?.getCameraCharacteristics(id)?.let { characteristics ->
                        val pixelArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
                        val focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                        val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                        "$id|$facing|$pixelArraySize|${focalLengths?.joinToString()}"
                    }
                }.getOrNull()
                if (line != null) {
                    cameras.add(line)
                }
            }
            profile.put("cameras", sha256Hex(cameras.joinToString("\n")))
            // SOC_MODEL exists only from API 31, so older devices omit the soc field.
            if (Build.VERSION.SDK_INT >= 31) {
                profile.put("soc", Build.SOC_MODEL ?: "")
            }

            // The DRM query runs on its own thread and the caller waits at most 2.5 s. If it has
            // not finished by then, mediaKey is still null and the build-based key is used; a
            // later result is set but never read by this call.
            val mediaKey = AtomicReference<String>()
            thread(name = "zy-device-key") {
                runCatching {
                    // A device without a plugin for this scheme throws here, and runCatching
                    // absorbs it, leaving mediaKey unset.
                    val drm = MediaDrm(UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"))
                    try {
                        val id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
                        // Each byte becomes two lowercase hex digits, e.g. bytes 0x0a and 0xff
                        // give "0aff".
                        mediaKey.set(id.joinToString("") { "%02x".format(it) })
                    } finally {
                        // release is deprecated on newer APIs, hence the suppression.
                        @Suppress("DEPRECATION")
                        drm.release()
                    }
                }
            }.join(2500L)
            val key = mediaKey.get()
            // The "media|" and "build|" prefixes keep the two sources from hashing the same input,
            // and the source label travels with the snapshot.
            return if (!key.isNullOrEmpty()) {
                DeviceSnapshot(sha256Hex("media|$key"), "media", Build.MODEL ?: "", profile.toString())
            } else {
                val model = Build.MODEL
                // Null Build fields appear as "null" in the joined text. ram and cores come back
                // from the profile as decimal text.
                val parts = listOf(
                    Build.FINGERPRINT,
                    Build.BOARD,
                    Build.HARDWARE,
                    model,
                    Build.DEVICE,
                    Build.PRODUCT,
                    profile.optString("screen"),
                    profile.optString("ram"),
                    profile.optString("cores"),
                    profile.optString("sensors"),
                    profile.optString("cameras")
                )
                DeviceSnapshot(sha256Hex("build|" + parts.joinToString("|")), "build", model ?: "", profile.toString())
            }
        }

        /**
         * Debuggable builds are never enforced; otherwise enforcement follows the native
         * configuration flag.
         */
        @JvmStatic
        fun isLicenseEnforced(context: Context): Boolean =
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0 && NativeSecurity.licenseConfigured()

        @JvmStatic
        fun readCachedLicense(context: Context): StoredLicense? {
            // A parse failure yields null, the same as a missing file. Missing fields default to
            // empty strings and 0. A missing config object means licensing is enabled with a 1800
            // s TTL and 3600 s grace, the same defaults activateLicense uses.
            val f = getLicenseFile(context)
            if (!f.isFile) return null
            return try {
                val o = JSONObject(f.readText(Charsets.UTF_8))
                val cfg = o.optJSONObject("config")
                StoredLicense(
                    o.optString("payload"),
                    o.optString("sig"),
                    o.optLong("expires_at"),
                    Config(
                        cfg == null || cfg.optBoolean("license_enabled", true),
                        cfg?.optString("min_version").orEmpty(),
                        cfg?.optLong("license_ttl_seconds", 1800L) ?: 1800L,
                        cfg?.optLong("offline_grace_seconds", 3600L) ?: 3600L,
                        cfg?.optString("message").orEmpty()
                    )
                )
            } catch (e: Exception) {
                null
            }
        }

        /** Read the expiry (`exp`) from the server-signed license payload, or 0 if unparseable. */
        @JvmStatic
        fun parseExpiry(payload: String): Long = runCatching {
            // A payload that is not JSON or lacks a numeric exp gives 0, which callers treat as
            // invalid.
            JSONObject(payload).optLong("exp", 0L)
        }.getOrDefault(0L)

        @JvmStatic
        fun parseAuthResponse(status: Int, json: JSONObject?): AuthResult = when {
            // Success needs a 2xx status, a JSON body and ok set to true. The last field is 2 on
            // success and 60 on failure.
            status in 200..299 && json != null && json.optBoolean("ok") -> {
                AuthResult(
                    true,
                    "",
                    json.optString("token"),
                    json.optString("username"),
                    json.optLong("expires_at"),
                    json.optString("debug_code"),
                    2
                )
            }
            else -> AuthResult(
                false,
                when (status) {
                    -1 -> "network"
                    // -1 and 0 match postJson's failure and not-configured statuses. Otherwise a
                    // body error field wins, then 5xx gives "server_error", and e.g. 404 gives
                    // "http_404".
                    0 -> "not_configured"
                    else -> if (json != null && json.has("error")) {
                        json.optString("error")
                    } else if (status >= 500) "server_error" else "http_$status"
                },
                "",
                "",
                0L,
                "",
                60
            )
        }

        /**
         * POST a JSON body to the license server. Returns (status, parsed body or null);
         * status 0 when no server is configured, -1 when the request fails.
         */
        @JvmStatic
        fun postJson(path: String, body: JSONObject, readTimeoutMs: Int): Pair<Int, JSONObject?> {
            val base = System.getProperty("zy.server.url", "https://admin.downloader.example").trim().trimEnd('/')
            if (base.isEmpty()) return Pair(0, null)
            // The connection is held outside the try so finally can disconnect it even when a
            // later step throws.
            var connection: HttpURLConnection? = null
            return try {
                val conn = URL(base + path).openConnection() as HttpURLConnection
                connection = conn
                conn.requestMethod = "POST"
                conn.connectTimeout = 5000
                conn.readTimeout = readTimeoutMs
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Accept", "application/json")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val status = conn.responseCode
                // Non-2xx bodies come from the error stream so a JSON error field can still be
                // parsed. A body that is not JSON gives null alongside the real status.
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.use { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText() } ?: ""
                Pair(status, runCatching { JSONObject(text) }.getOrNull())
            } catch (e: Exception) {
                // Any exception, such as a bad URL or a timeout (5 s to connect, caller-chosen
                // read), becomes status -1.
                Pair(-1, null)
            } finally {
                connection?.disconnect()
            }
        }

        /**
         * Submit the token to /api/license, validate the server-signed payload, reject a payload
         * bound to another device_key, then register it in the native store and the cache file.
         * Returns 1 on success, 2 when no license is required, 3 when the server is unreachable
         * but a cached license is active, 4 on failure.
         */
        @JvmStatic
        fun activateLicense(context: Context, actKey: String): Int {
            // Returns 2 without network access when enforcement is off.
            if (!isLicenseEnforced(context)) return 2
            val device = instance.getDeviceInfo(context)
            val device_key = device.key
            val body = JSONObject()
                .put("token", actKey)
                .put("device_key", device_key)
                .put("device_source", device.source)
                .put("device_model", device.model)
            // Missing package info gives an empty app_version rather than failing the request.
            body.put("app_version", runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
            }.getOrDefault(""))

            val (status, json) = postJson("/api/license", body, 8000)
            // On a network failure or 5xx, the result depends on any license already active, such
            // as one restored from the cache: 3 if there is one, else 4.
            if (status == -1 || status >= 500) {
                return if (isLicenseActive(context)) 3 else 4
            }
            // A reachable server refusing the request (non-2xx, no JSON or ok not true) yields 4
            // and leaves the cache unchanged.
            if (status !in 200..299 || json == null || !json.optBoolean("ok")) {
                return 4
            }

            val cfgJson = json.optJSONObject("config")
            val config = Config(
                cfgJson == null || cfgJson.optBoolean("license_enabled", true),
                cfgJson?.optString("min_version").orEmpty(),
                cfgJson?.optLong("license_ttl_seconds", 1800L) ?: 1800L,
                cfgJson?.optLong("offline_grace_seconds", 3600L) ?: 3600L,
                cfgJson?.optString("message").orEmpty()
            )

            // The native required flag follows the server config first. When licensing is off, the
            // cache stores empty payload and sig with that config, which isLicenseActive then
            // reports as active.
            NativeSecurity.setLicenseRequired(config.licenseEnabled)
            if (!config.licenseEnabled) {
                saveLicense(context, "", "", 0L, config)
                return 2
            }
            val lic = json.optJSONObject("license") ?: return 4

            val payload = lic.optString("payload")
            val sig = lic.optString("sig")
            // The expiry is read from inside the signed payload and must be positive.
            val exp = parseExpiry(payload)
            if (payload.isEmpty() || sig.isEmpty() || exp <= 0L) {
                return 4
            }
            // A payload without device_key is accepted on any device. Otherwise both keys are
            // trimmed and lowercased before comparing, so "AB12" matches "ab12".
            val boundKey = runCatching { JSONObject(payload).optString("device_key") }
                .getOrDefault("")
                .trim()
                .lowercase()
            if (boundKey.isNotEmpty() && boundKey != device_key.trim().lowercase()) {
                return 4
            }
            // The cache and device key are written only after the native layer accepts the payload
            // and signature.
            if (!NativeSecurity.installLicense(payload, sig, exp)) {
                return 4
            }
            saveLicense(context, payload, sig, exp, config)
            // Persist the device key used for this activation.
            storeDeviceKey(context, device_key)
            return 1
        }

        /** Report a detected tamper event with the device data and the current login token, if still valid. */
        @JvmStatic
        fun reportTamper(context: Context, reason: String) {
            // Any failure, including device collection, is swallowed.
            try {
                val device = instance.getDeviceInfo(context)
                val body = JSONObject()
                    .put("device_key", device.key)
                    .put("device_source", device.source)
                    .put("device_model", device.model)
                    .put("device_profile", device.profile)
                    .put("signature_sha256", NativeSecurity.signingCertSha256(context))
                    .put("reason", reason)
                body.put("app_version", runCatching {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
                }.getOrDefault(""))

                val auth = context.applicationContext.getSharedPreferences("zy_auth", Context.MODE_PRIVATE)
                context.applicationContext.getSharedPreferences("zy_login", Context.MODE_PRIVATE)
                // A blank token counts as absent. An expires_at between 1 and now marks it
                // expired, so zy_auth is cleared and an empty token sent; 0 means no expiry was
                // recorded and the token is kept.
                var token = auth.getString("token", null)?.takeIf { it.isNotBlank() }
                if (token != null) {
                    val expAt = auth.getLong("expires_at", 0L)
                    val nowSec = System.currentTimeMillis() / 1000
                    if (expAt in 1..nowSec) {
                        auth.edit().clear().apply()
                        token = null
                    }
                }
                body.put("token", token ?: "")

                // The response is ignored, and the 4 s read timeout bounds the wait on the calling
                // thread.
                postJson("/api/report-tamper", body, 4000)
            } catch (_: Throwable) {
                // best-effort
            }
        }

        /** SHA-256 of the UTF-8 text as lowercase hex. */
        @JvmStatic
        fun sha256Hex(text: String): String {
            // The result is always 64 hex characters, two per digest byte.
            val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "%02x".format(it) }
        }

        /** Persist the just-installed license to the cache file (atomic replace). */
        @JvmStatic
        fun saveLicense(context: Context, payload: String, sig: String, exp: Long, config: Config) {
            try {
                val f = getLicenseFile(context)
                // The temporary file license.json.tmp sits in the same directory, so the rename
                // stays within one directory.
                val tmp = File(f.parentFile, "${f.name}.tmp")
                val json = JSONObject()
                    .put("payload", payload)
                    .put("sig", sig)
                    .put("expires_at", exp)
                    .put("fetched_at", System.currentTimeMillis() / 1000)
                    .put("config", config.toJson())
                tmp.writeText(json.toString(), Charsets.UTF_8)
                if (!tmp.renameTo(f)) {
                    // If the rename fails, the temporary content is copied over the target and the
                    // temporary file removed.
                    f.writeText(tmp.readText(Charsets.UTF_8), Charsets.UTF_8)
                    tmp.delete()
                }
            } catch (_: Throwable) {
                // best-effort persist
            }
        }

    }

    /**
     * The volatile read skips locking once a snapshot exists, and the second check inside the lock
     * stops two callers from both collecting. Collection uses the application context and can
     * block for about 2.5 s on the DRM query.
     */
    fun getDeviceInfo(context: Context): DeviceSnapshot {
        cachedDeviceInfo?.let { return it }
        synchronized(this) {
            cachedDeviceInfo?.let { return it }
            return collectDeviceInfo(context.applicationContext).also { cachedDeviceInfo = it }
        }
    }

    /**
     * The native required flag is set from the cache before the enforcement check, so a cached
     * disabled config reaches NativeSecurity even on debuggable builds. Without a payload,
     * signature and positive expiry, no license is installed.
     */
    @Synchronized
    fun restoreLicense(app: ZYApplication) {
        val cached = readCachedLicense(app)
        if (cached == null) {
            isLicenseEnforced(app)
            return
        }
        NativeSecurity.setLicenseRequired(cached.config.licenseEnabled)

        if (!cached.config.licenseEnabled) {
            return
        }
        if (!isLicenseEnforced(app)) {
            return
        }

        if (cached.payload.isEmpty() || cached.signature.isEmpty()) {
            return
        }
        val exp = parseExpiry(cached.payload)
        if (exp <= 0L) {
            return
        }
        NativeSecurity.installLicense(cached.payload, cached.signature, exp)
    }

}
