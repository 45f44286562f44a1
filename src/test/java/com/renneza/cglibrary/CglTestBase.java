package com.renneza.cglibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.renneza.guardproject.CheckActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the older screens' tests share: the host's grants and waiting for the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class CglTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();

    /** Forgets the services the app starts with (the newer widget's), so tests see their own. */
    @Before
    public void forgetStartedServices() {
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    @After
    public void clearPurchases() {
        BillingClient.testPurchases.clear();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles until the condition holds (AsyncTasks run on real threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The store reports the upgrade as bought and the app's own check records it. */
    protected void grantPro() throws Exception {
        BillingClient.testPurchases.add(new Purchase("{\"productId\":\"com.renneza.cameraguardfree.app.free2pro\"}", ""));
        CheckActivity.checkProfessional(app, false, null);
        idle();
        assertTrue(CheckActivity.hasPro(app));
    }

    protected void grantAdmin() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(DeviceAdminUtil.getAdminComponent(app));
    }

    protected boolean cameraDisabled() {
        return DeviceAdminUtil.getPolicyManager(app).getCameraDisabled(DeviceAdminUtil.getAdminComponent(app));
    }

    protected void setUsageAccess(boolean granted) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    protected void install(String packageName, String label, boolean system, boolean camera) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.requestedPermissions = camera ? new String[]{"android.permission.CAMERA"} : null;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The first TextView under root whose text contains the given text, or null. */
    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
