package com.zy.pythontest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import app.ui.HexByteFunction;

import java.security.MessageDigest;

import kotlin.collections.ArraysKt;

/**
 * The app's security layer: the signing certificate digest and the licence store. No licence
 * verification key ships with the app, so no licence can be installed and the check stays closed.
 */
public final class NativeSecurity {
    public static final NativeSecurity INSTANCE = new NativeSecurity();

    // SHA-256 of the release signing certificate, lowercase hex. Empty: nothing is compared.
    public static volatile String releaseCertSha256 = "";

    private static volatile boolean licenseRequired = true;
    private static volatile long licenseExpiresAt = 0L;

    private NativeSecurity() {
    }

    /** Lowercase hex SHA-256 of the first signing certificate, or "" when there is none. */
    public static String signingCertSha256(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures = null;
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signatures = info == null ? null : info.getApkContentsSigners();
            }
            if (signatures == null) {
                signatures = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            return ArraysKt.joinToString(digest, "", "", "", -1, "...", new HexByteFunction(0));
        } catch (Exception e) {
            return "";
        }
    }

    /** True when a release digest is set and the running certificate differs from it. */
    public static boolean signatureMismatch(Context context) {
        String release = releaseCertSha256.trim();
        return !release.isEmpty() && !release.equalsIgnoreCase(signingCertSha256(context));
    }

    /** The licence is enforced in this build. */
    public static boolean licenseConfigured() {
        return true;
    }

    public static void setLicenseRequired(boolean required) {
        licenseRequired = required;
    }

    /** Refuses: without a verification key no payload can be verified. */
    public static boolean installLicense(String payload, String signature, long expiresAt) {
        return false;
    }

    public static boolean licenseActive() {
        return licenseExpiresAt > System.currentTimeMillis() / 1000;
    }
}
