/*
 * Gathers a one-shot profile of the running app and device into a single JSON object, then hands
 * it to logcat or a file. collectProfile fills thirteen sections in order, and the last section
 * reads back the build, cpu, memory, display and media_drm sections it wrote earlier to derive two
 * hashed candidate keys. MediaDrm data comes from a worker thread joined with a 2.5 s limit, and
 * GPU data from a short-lived offscreen EGL context in probeGpu. Almost every platform read is
 * wrapped in runCatching, so a failed read leaves an empty, zero or -1 placeholder instead of
 * aborting the profile. logChunked, logSummary and writeProfile only consume the finished JSON,
 * and sha256Hex is shared by every hashed field.
 */
package app.ui

import android.app.ActivityManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

import com.zy.pythontest.NativeSecurity
import com.zy.pythontest.ZYApplication

import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

/**
 * 设备档案采集：包/签名、身份标识、MediaDrm、Build、CPU、内存、存储、显示、GPU、
 * 传感器、摄像头、通信、设置项、区域信息及候选设备标识。
 *
 * 输出：分块打印到 logcat（ZYPROF），或写入 device_profile.json。
 */
object DeviceProfile {
    val collecting = AtomicBoolean(false)


    /**
     * 采集全部设备档案，返回完整 JSON。
     */
    fun collectProfile(ctx: Context): JSONObject {
        // Sections must stay in this order, because section ⑬ calls getJSONObject on media_drm,
        // build, cpu, memory and display and would throw a JSONException if any of them had not
        // been put yet.
        val j = JSONObject()
        j.put("collected_at", System.currentTimeMillis())

        // ==================== ① 包 / 签名 ====================
        val pm = ctx.packageManager
        // On failure pi is null and every pkg field below falls back to an empty string or 0.
        val pi = runCatching { pm.getPackageInfo(ctx.packageName, 0) }.getOrNull()
        // On API 28+ the long code is read directly; older releases widen the deprecated int code,
        // so 42 becomes 42L.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi?.longVersionCode ?: 0L
        } else {
            @Suppress("DEPRECATION") pi?.versionCode?.toLong() ?: 0L
        }
        // API 30+ asks InstallSourceInfo, older releases use the deprecated call; any exception
        // yields null, which is stored as an empty string.
        val installerName = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(ctx.packageName).installingPackageName
            } else @Suppress("DEPRECATION") pm.getInstallerPackageName(ctx.packageName)
        }.getOrNull()
        j.put("pkg", JSONObject()
            .put("name", ctx.packageName)
            .put("version_name", pi?.versionName ?: "")
            .put("version_code", versionCode)
            .put("first_install", pi?.firstInstallTime ?: 0L)
            .put("last_update", pi?.lastUpdateTime ?: 0L)
            .put("installer", installerName ?: "")
            .put("signature_sha256", NativeSecurity.signingCertSha256(ctx))
            .put("target_sdk", ctx.applicationInfo.targetSdkVersion)
            .put("debuggable", (ctx.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        )

        // ==================== ② 身份标识 ====================
        val androidId = runCatching {
            // A failed or null read becomes an empty string, so machine_code below is still
            // computed.
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        j.put("android_id", androidId)
        // Hashes the UTF-8 text "androidId|packageName|signatureHash" with SHA-256 and renders 32
        // bytes as 64 lowercase hex digits; the value stays the same only while all three inputs
        // stay the same.
        j.put("machine_code",
            java.security.MessageDigest.getInstance("SHA-256").digest(
                listOf(androidId, ctx.packageName, NativeSecurity.signingCertSha256(ctx))
                    .joinToString("|").toByteArray(Charsets.UTF_8)
            ).joinToString("") { "%02x".format(it) }
        )

        // ==================== ③ MediaDrm（独立线程，最多等待 2.5s）====================
        val drmRef = java.util.concurrent.atomic.AtomicReference<JSONObject?>()
        // The result is read only from drmRef, so whatever the task stores there before the
        // deadline becomes the media_drm section.
        val tDrm = thread(name = "zy-prof-drm") { DeviceInfoTask(drmRef, 1).invoke() }
        // join(2500) returns after at most 2.5 s without stopping the thread, which may keep
        // running after this method returns.
        tDrm.join(2500)
        // If nothing was stored in time, the section is {"error":"timeout"}, and hw_media then
        // hashes an empty device_unique_id.
        j.put("media_drm", drmRef.get() ?: JSONObject().put("error", "timeout"))

        // ==================== ④ Build ====================
        j.put("build", JSONObject()
            .put("fingerprint", Build.FINGERPRINT)
            .put("manufacturer", Build.MANUFACTURER)
            .put("brand", Build.BRAND)
            .put("model", Build.MODEL)
            .put("device", Build.DEVICE)
            .put("product", Build.PRODUCT)
            .put("board", Build.BOARD)
            .put("hardware", Build.HARDWARE)
            .put("bootloader", Build.BOOTLOADER)
            .put("display_id", Build.DISPLAY)
            .put("build_id", Build.ID)
            .put("incremental", Build.VERSION.INCREMENTAL)
            .put("type", Build.TYPE)
            .put("tags", Build.TAGS)
            .put("host", Build.HOST)
            .put("user", Build.USER)
            .put("time", Build.TIME)
            .put("radio", runCatching { Build.getRadioVersion() }.getOrNull() ?: "")
            .put("sdk", Build.VERSION.SDK_INT)
            .put("release", Build.VERSION.RELEASE)
            .put("security_patch", Build.VERSION.SECURITY_PATCH)
            .put("abis", JSONArray(Build.SUPPORTED_ABIS.toList()))
            .apply {
                // SOC fields exist only on API 31+; when absent, optString in section ⑬ yields an
                // empty string for soc_model.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    put("soc_manufacturer", Build.SOC_MANUFACTURER)
                    put("soc_model", Build.SOC_MODEL)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // getSerial throws when the caller lacks the permission; runCatching drops
                    // that, so the serial key is simply omitted.
                    runCatching { Build.getSerial() }.getOrNull()?.let { put("serial", it) }
                }
            }
        )

        // ==================== ⑤ CPU 硬件指纹 ====================
        val cores = Runtime.getRuntime().availableProcessors()
        val maxFreqs = ArrayList<String>()
        // Probes cpu0 to cpu63, skipping unreadable or empty files and stopping once as many
        // frequencies as reported cores are found; with 8 cores and cpu0–cpu7 readable, the loop
        // ends after cpu7.
        for (i in 0 until 64) {
            val f = "/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq"
            val v = runCatching { File(f).readText().trim() }.getOrNull()
            if (v.isNullOrEmpty()) continue
            maxFreqs.add(v)
            if (maxFreqs.size >= cores) break
        }
        // An unreadable /proc/cpuinfo gives an empty list, so cpuinfo is [] and the hash covers
        // the empty text.
        val cpuInfo = runCatching { File("/proc/cpuinfo").readLines() }.getOrDefault(emptyList())
        val fpFields = setOf("hardware", "revision", "serial", "model name", "processor", "features")
        val cpuInfoFp = cpuInfo.filter { ln ->
            fpFields.any { ln.substringBefore(':').trim().lowercase(Locale.US) == it }
        }.take(40)
        j.put("cpu", JSONObject()
            .put("cores", cores)
            .put("max_freqs", maxFreqs.joinToString(","))
            .put("cpuinfo_hash", sha256Hex(cpuInfoFp.joinToString("\n")))
            .put("cpuinfo", JSONArray(cpuInfoFp))
        )

        // ==================== ⑥ 内存 / 存储 / 显示 ====================
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // If the service is missing or the call fails, MemoryInfo keeps its defaults, so total_mem
        // is 0.
        val memInfo = ActivityManager.MemoryInfo().also { if (am != null) runCatching { am.getMemoryInfo(it) } }
        j.put("memory", JSONObject()
            .put("total_mem", memInfo.totalMem)
            .put("low_ram", am?.isLowRamDevice == true)
        )
        // StatFs on the app's files directory; failure records data_total as 0.
        val stat = runCatching { StatFs(ctx.filesDir.absolutePath) }.getOrNull()
        j.put("storage", JSONObject().put("data_total", stat?.totalBytes ?: 0L))
        // metrics stays all zeros when no display is available or getRealMetrics fails, giving
        // real_size "0x0".
        val metrics = DisplayMetrics()
        val display = runCatching {
            (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }.getOrNull()
        // getRealMetrics includes system decoration areas, unlike the app window size.
        if (display != null) runCatching { display.getRealMetrics(metrics) }
        // refresh_rate falls back to 0.0 and rotation to -1 when the display lookup failed.
        j.put("display", JSONObject()
            .put("real_size", "${metrics.widthPixels}x${metrics.heightPixels}")
            .put("density_dpi", metrics.densityDpi)
            .put("density", metrics.density)
            .put("scaled_density", metrics.scaledDensity)
            .put("xdpi", metrics.xdpi)
            .put("ydpi", metrics.ydpi)
            .put("refresh_rate", display?.refreshRate ?: 0.0f)
            .put("rotation", display?.rotation ?: -1)
            .put("font_scale", ctx.resources.configuration.fontScale)
        )

        // ==================== ⑦ GPU / EGL ====================
        j.put("gpu", probeGpu())

        // ==================== ⑧ 传感器 ====================
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // A missing SensorManager gives an empty list, count 0.
        val sensors = sm?.getSensorList(Sensor.TYPE_ALL) ?: emptyList()
        // Each sensor becomes one pipe-joined descriptor; distinct drops exact duplicates, and the
        // hash depends on the order the list is returned in.
        val sensorStrs = sensors.map {
            "${it.type}|${it.name}|${it.vendor}|${it.version}|${it.maximumRange}|${it.resolution}|${it.minDelay}"
        }.distinct()
        j.put("sensors", JSONObject()
            .put("count", sensorStrs.size)
            .put("hash", sha256Hex(sensorStrs.joinToString("\n")))
            .put("list", JSONArray(sensorStrs))
        )

        // ==================== ⑨ 摄像头 ====================
        val camMgr = ctx.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
        // A missing CameraManager or a failed id query both give an empty array, so cameras.count
        // is 0.
        val camIds = runCatching { camMgr?.cameraIdList }.getOrNull() ?: emptyArray()
        val camArr = JSONArray()
        for (id in camIds) {
            val co = JSONObject().put("id", id)
            // A camera whose characteristics fail to load is still listed, with an error field
            // beside the keys already put.
            runCatching {
                val ch = camMgr?.getCameraCharacteristics(id)
                val pixelSize = ch?.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
                val physicalSize = ch?.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                val focalLengths = ch?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                co.put("facing", ch?.get(CameraCharacteristics.LENS_FACING) ?: -1)
                co.put("pixel_size", pixelSize?.toString() ?: "")
                co.put("physical_size", physicalSize?.toString() ?: "")
                co.put("focal_lengths", focalLengths?.joinToString() ?: "")
                co.put("hardware_level", ch?.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) ?: -1)
            }.onFailure { co.put("error", it.message ?: "") }
            camArr.put(co)
        }
        // The hash covers the serialized list text, so it changes if any per-camera value or key
        // order changes.
        j.put("cameras", JSONObject()
            .put("count", camArr.length())
            .put("hash", sha256Hex(camArr.toString()))
            .put("list", camArr)
        )

        // ==================== ⑩ 通信 / SIM / 运营商 ====================
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // runCatching sits inside apply, so keys put before a failing getter stay and later ones
        // are skipped; a missing TelephonyManager gives empty strings and -1.
        j.put("telephony", JSONObject().apply {
            runCatching {
                put("sim_operator", tm?.simOperator ?: "")
                put("sim_operator_name", tm?.simOperatorName ?: "")
                put("network_operator", tm?.networkOperator ?: "")
                put("network_operator_name", tm?.networkOperatorName ?: "")
                put("sim_state", tm?.simState ?: -1)
                put("phone_type", tm?.phoneType ?: -1)
                put("phone_count", tm?.phoneCount ?: -1)
            }
        })

        // ==================== ⑪ 用户可改的设置项 ====================
        j.put("settings", JSONObject()
            .put("bluetooth_name", runCatching { Settings.Secure.getString(ctx.contentResolver, "bluetooth_name") }.getOrNull() ?: "")
            .put("device_name", runCatching { Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME) }.getOrNull() ?: "")
            .put("time_12_24", runCatching { Settings.System.getString(ctx.contentResolver, Settings.System.TIME_12_24) }.getOrNull() ?: "")
        )

        // ==================== ⑫ 区域 / 语言 / 时区 ====================
        val loc = ctx.resources.configuration.locales.get(0) ?: java.util.Locale.getDefault()
        j.put("locale", JSONObject()
            .put("language", loc.language)
            .put("country", loc.country)
            .put("timezone", java.util.TimeZone.getDefault().id)
            .put("utc_offset", java.util.TimeZone.getDefault().rawOffset)
        )

        // ==================== ⑬ 候选设备标识（哈希）====================
        val md = j.getJSONObject("media_drm")
        val b = j.getJSONObject("build")
        val cos = j.getJSONObject("cpu")
        val mem = j.getJSONObject("memory")
        val disp = j.getJSONObject("display")
        // optString turns numbers into text, so cores 8 and density_dpi 440 contribute "8" and
        // "440"; the eleven values are joined with "|" in a fixed order that both keys depend on.
        val ids = listOf(
            b.optString("fingerprint"), b.optString("board"), b.optString("hardware"),
            b.optString("soc_model"), b.optString("model"), b.optString("product"),
            cos.optString("cores"), cos.optString("max_freqs"),
            mem.optString("total_mem"), disp.optString("real_size"), disp.optString("density_dpi")
        ).joinToString("|")
        j.put("candidate_keys", JSONObject()
            .put("hw_media", sha256Hex((md.optString("device_unique_id")) + "|" + ids))
            .put("hw_build", sha256Hex(ids))
        )
        return j
    }

    /** 每行日志承载的 Base64 字符数 */
    private const val CHUNK = 1600

    /**
     * 把整段 JSON Base64 后按 1600 字符分块打印，供 adb logcat 回收。
     * 末尾单独一行 ZYPROF|END 带原文字符数与 SHA-256，回收端按序拼接解码后校验。
     */
    fun logChunked(payload: String) {
        // Base64 with NO_WRAP keeps each chunk free of newlines, which would otherwise split a log
        // line.
        val bytes = payload.toByteArray(Charsets.UTF_8)
        val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
        // Ceiling division: a 4000-character Base64 string gives (4000+1599)/1600 = 3 chunks of
        // 1600, 1600 and 800; an empty payload gives 0 chunks and only the END line.
        val total = (b64.length + CHUNK - 1) / CHUNK
        for (i in 0 until total) {
            val s = i * CHUNK
            val e = minOf(s + CHUNK, b64.length)
            // Chunk indices are 1-based as "i/total", so a reader can detect a missing chunk
            // before decoding.
            Log.i("ZYPROF", "ZYPROF|${i + 1}/$total|${b64.substring(s, e)}")
        }
        // chars counts UTF-16 characters of the original text, not bytes, and the hash covers the
        // UTF-8 payload, not the Base64, so the reader must check both after decoding.
        Log.i("ZYPROF", "ZYPROF|END|chars=${payload.length}|sha256=${sha256Hex(payload)}")
    }

    /** 打印摘要与候选 Key */
    fun logSummary(j: JSONObject) {
        // Expects an object produced by collectProfile; a missing section throws JSONException.
        val md = j.getJSONObject("media_drm")
        val candKeys = j.getJSONObject("candidate_keys")
        val b = j.getJSONObject("build")
        // Identifiers are cut to 16 or 24 hex characters here, while the full values stay in the
        // JSON.
        Log.i("ZYPROF", "SUMMARY|model=" + b.optString("model") +
            "|fingerprint=" + b.optString("fingerprint") +
            "|android_id=" + j.optString("android_id") +
            "|machine=" + j.optString("machine_code").take(16) +
            "|media_drm=" + md.optString("device_unique_id").take(24) +
            "|hw_media=" + candKeys.optString("hw_media").take(24) +
            "|hw_build=" + candKeys.optString("hw_build").take(24)
        )
    }

    /** SHA-256 十六进制字符串 */
    fun sha256Hex(s: String): String {
        // Each byte is formatted as two lowercase hex digits, so the result is always 64
        // characters.
        val d = java.security.MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        return d.joinToString("") { "%02x".format(it) }
    }

    /** 把档案写入外部（不可用时为内部）files 目录下的 device_profile.json */
    fun writeProfile(app: ZYApplication, json: String) {
        runCatching {
            // getExternalFilesDir returns null when shared storage is unavailable, so the internal
            // files directory is used instead.
            var dir = app.getExternalFilesDir(null)
            if (dir == null) {
                dir = app.filesDir
            }
            // writeText overwrites any earlier profile at the same path.
            File(dir, "device_profile.json").writeText(json)
            Log.i("ZYPROF", "profile written: " + File(dir, "device_profile.json").absolutePath)
        }.exceptionOrNull()?.let { Log.e("ZYPROF", "write failed: " + it.message) }
    }

    /**
     * 创建 1x1 离屏 EGL 上下文，读取 GPU 厂商、渲染器、版本及扩展列表哈希。
     */
    private fun probeGpu(): JSONObject {
        // Every outcome returns a JSONObject; on failure it carries an error field alongside any
        // keys set before the failure.
        val j = JSONObject()
        var display: android.opengl.EGLDisplay? = null
        var surface: android.opengl.EGLSurface? = null
        var context: android.opengl.EGLContext? = null
        try {
            display = android.opengl.EGL14.eglGetDisplay(android.opengl.EGL14.EGL_DEFAULT_DISPLAY)
            if (display == android.opengl.EGL14.EGL_NO_DISPLAY) { j.put("error", "no display"); return j }
            // ver receives the EGL major and minor version; the boolean result is not checked, so
            // a failed init surfaces later as a missing config or an exception.
            val ver = IntArray(2); android.opengl.EGL14.eglInitialize(display, ver, 0, ver, 1)
            val configs = arrayOfNulls<android.opengl.EGLConfig>(1)
            val nc = IntArray(1)
            // Requests one ES 2.0, pbuffer-capable, 8-bit RGB config; nc receives how many
            // matched.
            android.opengl.EGL14.eglChooseConfig(display, intArrayOf(
                android.opengl.EGL14.EGL_RENDERABLE_TYPE, android.opengl.EGL14.EGL_OPENGL_ES2_BIT,
                android.opengl.EGL14.EGL_SURFACE_TYPE, android.opengl.EGL14.EGL_PBUFFER_BIT,
                android.opengl.EGL14.EGL_RED_SIZE, 8, android.opengl.EGL14.EGL_GREEN_SIZE, 8, android.opengl.EGL14.EGL_BLUE_SIZE, 8,
                android.opengl.EGL14.EGL_NONE), 0, configs, 0, 1, nc, 0)
            // No matching config leaves the slot null, so the method returns early; the finally
            // block still runs.
            val cfg = configs[0] ?: run { j.put("error", "no config"); return j }
            context = android.opengl.EGL14.eglCreateContext(display, cfg, android.opengl.EGL14.EGL_NO_CONTEXT, intArrayOf(android.opengl.EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, android.opengl.EGL14.EGL_NONE), 0)
            surface = android.opengl.EGL14.eglCreatePbufferSurface(display, cfg, intArrayOf(android.opengl.EGL14.EGL_WIDTH, 1, android.opengl.EGL14.EGL_HEIGHT, 1, android.opengl.EGL14.EGL_NONE), 0)
            // glGetString needs a current context, which this 1x1 pbuffer surface provides.
            android.opengl.EGL14.eglMakeCurrent(display, surface, surface, context)
            // 扩展列表只存哈希
            j.put("vendor", android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_VENDOR) ?: "")
            j.put("renderer", android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_RENDERER) ?: "")
            j.put("version", android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_VERSION) ?: "")
            j.put("extensions_hash", sha256Hex(android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_EXTENSIONS) ?: ""))
        } catch (e: Throwable) {
            // Catching Throwable keeps GL or EGL errors from escaping collectProfile.
            j.put("error", "${e.javaClass.simpleName}: ${e.message}")
        } finally {
            // Unbinds before destroying the surface and context, then terminates the display; this
            // runs on early returns too, and cleanup errors are ignored.
            if (display != null) try {
                android.opengl.EGL14.eglMakeCurrent(display, android.opengl.EGL14.EGL_NO_SURFACE, android.opengl.EGL14.EGL_NO_SURFACE, android.opengl.EGL14.EGL_NO_CONTEXT)
                if (surface != null) android.opengl.EGL14.eglDestroySurface(display, surface)
                if (context != null) android.opengl.EGL14.eglDestroyContext(display, context)
                android.opengl.EGL14.eglTerminate(display)
            } catch (_: Throwable) {}
        }
        return j
    }

}
