/*
 * Checks that app start writes device_profile.json with the package name and a 64-character
 * machine code, and writes a device key file whose contents equal LicenseManager's key.
 */
package com.zy.pythontest;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.ui.LicenseManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceProfileTest {
    // Alone in its class: the application of this JVM's first test collects the profile.
    @Test
    public void startLeavesTheDeviceProfileAndTheDeviceKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getExternalFilesDir can return null when external storage is unavailable; the profile is
        // then looked for in the internal files dir.
        File dir = app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir();
        File profile = new File(dir, "device_profile.json");
        Until.holds("device_profile.json", 30000, profile::isFile);
        JSONObject json = new JSONObject(Until.read(profile));
        assertEquals("com.zy.pythontest", json.getJSONObject("pkg").getString("name"));
        assertEquals(64, json.getString("machine_code").length());
        File key = new File(app.getFilesDir(), "downloader/device-key");
        Until.holds("the device key", 30000, key::isFile);
        // Until.read gives an empty string on a read failure, so an unreadable key file also fails
        // this comparison.
        assertEquals(LicenseManager.instance.getDeviceInfo(app).key, Until.read(key));
    }
}
