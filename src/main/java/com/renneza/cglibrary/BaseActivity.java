/*
 * Gives the older screens a common base plus static helpers. onCreate makes a PrefStore and an
 * ObjectStore bound to the screen. Every licence query returns CheckActivity.hasPro, so all of
 * them agree for a given context. The other helpers offer the way to ActivityInApp, check whether
 * a service class is running, convert dp and apply the stored language or rebuild a screen.
 */
package com.renneza.cglibrary;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renneza.guardproject.CheckActivity;
import com.renneza.guardproject.activity.ActivityInApp;
import com.renneza.guardproject.utility.Utility;

/**
 * Base of the older screens. Every pro or unlock check asks CheckActivity, so one licence and
 * purchase rule holds for both generations.
 */
public class BaseActivity extends Activity {
    public static String developerId = "DEVELOPER_ID";
    /**
     * Bound to CheckActivity.cgPro. proPackageName starts from the same value but is not final, so
     * it can be changed at run time while PRO_PACKAGE_NAME cannot.
     */
    public static final String PRO_PACKAGE_NAME = CheckActivity.cgPro;
    public static String proPackageName = PRO_PACKAGE_NAME;

    protected PrefStore prefs;
    protected ObjectStore objectStore;

    public BaseActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, as Activity requires. The stores are made only after it, with
        // this screen as their context, so prefs and objectStore stay null until a subclass's own
        // call to super.onCreate has returned.
        super.onCreate(savedInstanceState);
        prefs = new PrefStore(this);
        objectStore = new ObjectStore(this);
    }

    /**
     * This method and the eleven below it all return CheckActivity.hasPro(context). A caller may
     * use whichever name suits the feature, and a change to the licence rule in CheckActivity
     * changes every one of them at once.
     */
    public static boolean isFullVersion(Context context) {
        return CheckActivity.hasPro(context);
    }

    public static boolean hasFullVersionLicense(Context context) {
        return CheckActivity.hasPro(context);
    }

    public static boolean isBootStartAllowed(Context context) {
        return CheckActivity.hasPro(context);
    }

    public static boolean isProVersion(Context context) {
        return CheckActivity.hasPro(context);
    }

    public static boolean isDetectiveUnlocked(Context context) {
        return CheckActivity.hasPro(context);
    }

    public static boolean isNotificationUnlocked(Context context) {
        return CheckActivity.hasPro(context);
    }

    public static boolean isIgnoreUnlocked(Context context) {
        return CheckActivity.hasPro(context);
    }

    public static boolean isPro(Context context) {
        return CheckActivity.hasPro(context);
    }

    public static boolean hasFullAccess(Context context) {
        return CheckActivity.hasPro(context);
    }

    public static boolean hasProAccess(Context context) {
        return CheckActivity.hasPro(context);
    }

    public static boolean isPurchased(Context context) {
        return CheckActivity.hasPro(context);
    }

    public static boolean isProUnlocked(Context context) {
        return CheckActivity.hasPro(context);
    }

    /**
     * Shows the pro image of a locked feature with a way to the upgrade screen.
     */
    public static void showProDialog(final Context context, int imageResId) {
        // setAdjustViewBounds lets the ImageView resize to keep the drawable's aspect ratio when
        // the dialog gives it less room. The 16 dp padding is converted to pixels through dpToPx
        // for this context.
        ImageView image = new ImageView(context);
        image.setImageResource(imageResId);
        image.setAdjustViewBounds(true);
        int padding = dpToPx(context, 16);
        image.setPadding(padding, padding, padding, padding);

        // Cancel gets a null listener, so it only dismisses the dialog. Only the upgrade button
        // opens ActivityInApp.
        new AlertDialog.Builder(context)
                .setTitle(R.string.pro_dialog_title)
                .setView(image)
                .setPositiveButton(R.string.pro_dialog_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, ActivityInApp.class));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // Asks the system for its running services and compares full class names. If no
        // ActivityManager is returned, the service counts as not running.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        // Integer.MAX_VALUE is the upper limit on returned entries, so the limit does not cut off
        // the search before a match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Lays the pro image at the foot of a locked screen, clear of its centred notice; tapping it
     * opens the upgrade screen.
     */
    public static void applyProImage(final Activity activity, int imageResId) {
        // Unlike the dialog image, this one gets no padding or bounds adjustment. It takes its
        // drawable's natural size, as WRAP_CONTENT below sets.
        ImageView image = new ImageView(activity);
        image.setImageResource(imageResId);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, ActivityInApp.class));
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = dpToPx(activity, 24);
        // addContentView lays the image over the content the screen already has rather than
        // replacing it. Each call adds one more image.
        activity.addContentView(image, params);
    }

    public static int dpToPx(Context context, int dp) {
        // Delegates to Utility.dpToInt, so this code and the newer screens share one dp-to-pixel
        // conversion.
        return Utility.dpToInt(context, dp);
    }

    /**
     * Applies the saved language to the screen's resources, so the texts it builds after its
     * views are found are in that language.
     */
    public static void setupActivity(Activity activity) {
        LanguageUtil.applyLanguage(activity);
    }

    /**
     * Rebuilds the screen, e.g. after the language changed.
     */
    public static void reloadActivity(Activity activity) {
        // recreate destroys the activity and builds it again, running onCreate anew. Views and
        // texts are then made under the configuration setupActivity applied.
        activity.recreate();
    }
}
