/*
 * Gives the older screens' Robolectric tests one shared application, helpers that advance or poll
 * the main looper, and ways to set host state: a bought upgrade, an active device admin,
 * usage-stats access and installed packages. Each test starts with the started-service queue
 * drained and ends with the static BillingClient.testPurchases list cleared, so neither carries
 * between tests. The remaining helpers read the device policy or the notification posted for a
 * package, for subclasses to use in assertions.
 */
package com.renneza.cglibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;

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

/** The host's grants and looper waits the older screens' tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class CglTestBase {
    /**
     * The application Robolectric creates for the current test.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetStartedServices() { // the newer widget's service starts with the app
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

    /** AsyncTasks run on real threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds, before the final assertion fails the
        // test.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Idling after each sleep delivers what the background threads posted to the main
            // looper.
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The store reports the upgrade bought and the app's own check records it. */
    protected void grantPro() throws Exception {
        // The purchase must be listed before checkProfessional runs, because that check reads what
        // the store reports.
        BillingClient.testPurchases.add(new Purchase("{\"productId\":\"com.renneza.cameraguardfree.app.free2pro\"}", ""));
        CheckActivity.checkProfessional(app, false, null);
        idle();
        assertTrue(CheckActivity.hasPro(app));
    }

    protected void grantAdmin() {
        // Marks the app's own admin component active, the same component cameraDisabled asks
        // about.
        shadowOf(DeviceAdminUtil.getPolicyManager(app)).setActiveAdmin(DeviceAdminUtil.getAdminComponent(app));
    }

    protected boolean cameraDisabled() {
        return DeviceAdminUtil.getPolicyManager(app).getCameraDisabled(DeviceAdminUtil.getAdminComponent(app));
    }

    protected void setUsageAccess(boolean granted) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    protected void install(String packageName, String label, boolean system, boolean camera) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // A null permission array models an app that requests no camera access.
        info.requestedPermissions = camera ? new String[]{"android.permission.CAMERA"} : null;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    protected Notification posted(String packageName) {
        // Looks up the id NotificationCenter derives from the package, so the result is null when
        // nothing is posted for that package.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationCenter.notificationIdFor(packageName));
    }

    protected static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }
}
