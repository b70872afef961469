package com.zalvovan.tas.loader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.zalvovan.tasmanager.TasManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The device's part for the TAS manager stand-in under Robolectric. Use it as a shadow
 * (@Config(shadows = TasManagerHost.class)): Robolectric's package manager answers
 * queryInstrumentation with null, a device with the instrumentation of the installed packages.
 * It also answers getTargetSdkVersion(String), which Robolectric lacks, as a device does.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class TasManagerHost extends ShadowApplicationPackageManager {

    public static final String PACKAGE = "com.zalvovan.tasmanager";

    @Implementation
    @Override
    protected List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
        List<InstrumentationInfo> found = new ArrayList<>();
        for (PackageInfo info : getInstalledPackages(PackageManager.GET_INSTRUMENTATION)) {
            if (info.instrumentation != null) {
                for (InstrumentationInfo instrumentation : info.instrumentation) {
                    if (targetPackage == null || targetPackage.equals(instrumentation.targetPackage)) {
                        found.add(instrumentation);
                    }
                }
            }
        }
        return found;
    }

    @Implementation
    protected int getTargetSdkVersion(String packageName) throws PackageManager.NameNotFoundException {
        return getPackageInfo(packageName, 0).applicationInfo.targetSdkVersion;
    }

    /**
     * Installs the manager's package, an instrumentation that targets it.
     */
    public static void installPackage(Context context) {
        InstrumentationInfo instrumentation = new InstrumentationInfo();
        instrumentation.packageName = instrumentation.targetPackage = PACKAGE;
        instrumentation.name = TasManager.class.getName();
        PackageInfo manager = new PackageInfo();
        manager.packageName = PACKAGE;
        manager.instrumentation = new InstrumentationInfo[] {instrumentation};
        shadowOf(context.getPackageManager()).installPackage(manager);
    }

    /**
     * Starts the manager's receiver as its own app would run it, on a thread of its own, holding
     * the signature permission that the loader asks of the sender. Here the manager sends from the
     * game's own process, so that process is granted it.
     */
    public static void startManager(Context context) {
        shadowOf((Application) context.getApplicationContext()).grantPermissions("com.zalvovan.tas.permission.RESOLVE_TAS_CONTENT");
        IntentFilter filter = new IntentFilter("com.zalvovan.tas.action.GET_TAS_CONTENT");
        filter.addDataScheme("tascontent");
        HandlerThread thread = new HandlerThread(PACKAGE);
        thread.start();
        context.getApplicationContext().registerReceiver(new TasManager(), filter, null, new Handler(thread.getLooper()));
    }
}
