/*
 * Tests the bridge that a Unity activity calls, under Robolectric. Each test gets a freshly set up
 * UnityPlayerActivity and a new bridge, then sets up package-manager, Wi-Fi, StatFs or file state
 * before calling the bridge. sign() reinstalls the package record with one certificate, and it has
 * to run before any call that hashes the certificate. Expected digests are recomputed here as
 * Base64 SHA-256 followed by a newline. Messages meant for Unity are read from standard output
 * through UnityOutput.capture.
 */
package com.norredor.funnypawplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.unity3d.player.UnityOutput;
import com.unity3d.player.UnityPlayerActivity;
import com.zalvovan.core.device.NativeDeviceInfo;
import com.zalvovan.google.util.GoogleNativeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class FPPluginBridgeTest {

    /**
     * The system feature that both the bridge and GoogleNativeUtils are expected to treat as
     * running on a PC.
     */
    private static final String HPE = "com.google.android.play.feature.HPE_EXPERIENCE";

    private Activity activity;
    private FPPluginBridge bridge;
    /**
     * The single signing certificate's bytes; getCachingPaths is expected to return their digest
     * as its first entry.
     */
    private final byte[] certificate = {1, 2, 3};

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so the bridge gets a live
        // activity; a new one per test keeps package and file changes from leaking between tests.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        bridge = new FPPluginBridge(activity);
    }

    /** Signs the installed package with one certificate. */
    private void sign() throws Exception {
        // SigningInfo offers no public way to set signatures, so an instance is created through
        // Robolectric and filled through its shadow.
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[] {new Signature(certificate)});
        // Reads the current record and reinstalls it with the signing info attached, so later
        // package lookups by the bridge see the certificate.
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        info.signingInfo = signingInfo;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void certValueRequestAnswersFPNativeUtil() throws Exception {
        // The value is read only after signing, secRun and the integrity check, and the captured
        // message must then carry exactly that value.
        sign();
        bridge.secRun("key");
        bridge.secDetectApkIntgError();
        String value = bridge.secGetCertValue("cert");

        // The request answers through UnitySendMessage, which the test UnityPlayer prints; capture
        // swaps System.out for the duration of the block.
        String out = UnityOutput.capture(() -> bridge.secRequestGetCertValue("cert"));

        assertFalse(value.isEmpty());
        // trim removes the line break that follows the printed message.
        assertEquals("UnitySendMessage FPNativeUtil.OnSecurityCertValue(" + value + ")", out.trim());
    }

    @Test
    public void wifiLevelTopsAtTheGivenCount() {
        // At full signal the expected level equals the count passed in, so levels reach the count
        // itself, not one below it.
        ShadowWifiManager.setSignalLevelInPercent(1f);
        assertEquals(4, bridge.getWIFIStrengthLevel(4));
    }

    @Test
    public void versionsAreTheManifestVersionName() {
        // All three calls are expected to agree on the same version name.
        assertEquals("1.4.1", bridge.getVersion());
        assertEquals("1.4.1", bridge.getAppVersion());
        assertEquals("1.4.1", new NativeDeviceInfo().getApplicationVersion(activity));
    }

    @Test
    public void diskspaceOfThePathElseOfTheSystemRoot() {
        // The arguments are block count, free blocks and available blocks; with the shadow's
        // default 4096-byte block, 1000 available blocks give 4096000 bytes.
        ShadowStatFs.registerStats("/games", 2000, 1000, 1000);
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 2000, 10, 10);

        assertEquals("4096000", bridge.getAvailableDiskspace("/games"));
        // A null path falls back to the system root directory: 10 blocks × 4096 = 40960.
        assertEquals("40960", bridge.getAvailableDiskspace(null));
    }

    @Test
    public void cachingPathsAreCertificateLibraryAndDexDigests() throws Exception {
        sign();
        ApplicationInfo info = activity.getApplicationInfo();
        // The library directory is placed under the files dir so the test can write libil2cpp.so
        // there.
        info.nativeLibraryDir = new File(activity.getFilesDir(), "lib").getPath();
        byte[] library = write(new File(info.nativeLibraryDir, "libil2cpp.so"), "il2cpp");
        File apk = new File(activity.getFilesDir(), "base.apk");
        // The APK is a jar whose only entry is classes.dex holding "dex", so the third digest is
        // taken over those three bytes.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(apk))) {
            jar.putNextEntry(new ZipEntry("classes.dex"));
            jar.write("dex".getBytes());
        }
        info.sourceDir = apk.getPath();

        // The order is fixed: certificate, then native library, then dex, each digest ending in
        // "\n".
        assertArrayEquals(new String[] {digest(certificate), digest(library), digest("dex".getBytes())},
                bridge.getCachingPaths("table"));
    }

    @Test
    public void libraryDigestFallsBackThenErrorsAreCutTo44Characters() throws Exception {
        ApplicationInfo info = activity.getApplicationInfo();
        File lib = new File(activity.getFilesDir(), "lib");
        // The configured x86 directory holds no library, while its x64 sibling does; the bridge is
        // expected to find the x64 copy.
        info.nativeLibraryDir = new File(lib, "x86").getPath();
        // The APK sits under a directory that does not exist, so the dex digest fails, and its
        // error text, which starts with the path, comes back cut to 44 characters.
        info.sourceDir = new File(activity.getFilesDir(), "a-missing-directory/base.apk").getPath();
        File swapped = new File(lib, "x64/libil2cpp.so");
        byte[] library = write(swapped, "x64");

        String[] paths = bridge.getCachingPaths("table");
        assertEquals(digest(library), paths[1]);
        assertEquals(info.sourceDir.substring(0, 44), paths[2]);

        // Once the x64 copy is gone, the next place looked at is lib/libil2cpp.so under the data
        // dir.
        swapped.delete();
        library = write(new File(info.dataDir, "lib/libil2cpp.so"), "data");
        assertEquals(digest(library), bridge.getCachingPaths("table")[1]);

        new File(info.dataDir, "lib/libil2cpp.so").delete();
        // When no copy exists, the error message for the /data/data path is returned; 44 is the
        // length of a Base64 SHA-256 digest (32 bytes → 44 characters).
        String missing = "/data/data/" + activity.getPackageName() + "/lib/libil2cpp.so (No such file or directory)";
        assertEquals(missing.substring(0, 44), bridge.getCachingPaths("table")[1]);
    }

    @Test
    public void openAnotherAppStartsItsLauncherAndAnAbsentAppNothing() {
        // Opening the app's own package starts its launcher activity.
        bridge.openAnotherApp(activity.getPackageName());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The Play Games app is not installed here, so nothing is started.
        bridge.openGooglePlayGames();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pcIsTheHpeFeature() {
        // Without the feature, both checks report false.
        assertFalse(bridge.isRunningOnPC());
        assertFalse(GoogleNativeUtils.isRunOnGooglePlayGames(activity));

        shadowOf(activity.getPackageManager()).setSystemFeature(HPE, true);
        assertTrue(bridge.isRunningOnPC());
        assertTrue(GoogleNativeUtils.isRunOnGooglePlayGames(activity));
    }

    @Test
    @Config(qualifiers = "qwerty")
    public void pcIsAQwertyKeyboardWithoutTheFeature() {
        // The qwerty qualifier alone makes isRunningOnPC true, so either the keyboard or the
        // feature is enough.
        assertTrue(bridge.isQwertyKeyboard());
        assertFalse(bridge.hasHPEExperience());
        assertTrue(bridge.isRunningOnPC());
    }

    private static byte[] write(File file, String content) throws Exception {
        // Parent directories are created first, and the written bytes are returned for digesting.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return content.getBytes();
    }

    private static String digest(byte[] bytes) throws Exception {
        // The trailing newline matches the bridge's digest strings.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes)) + "\n";
    }
}
