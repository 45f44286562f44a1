package com.renneza.guardproject.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.renneza.guardproject.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers of the guardproject screens. Where the older cglibrary code has a twin
 * (Whitelist.getCameraPackage, deepdetective Utility.getInstalledPackages, DeepDetective's usage
 * access check) this class hands on to it.
 */
public class Utility {

    /**
     * Resolves a colour attribute of the context's theme; a colour resource reference is read
     * through the resources, a literal colour is returned as it is.
     */
    public static int getColorAttribute(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrResId, value, true);
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return ContextCompat.getColor(context, value.resourceId);
    }

    /**
     * Resolves a number attribute (for example an alpha) of the context's theme.
     */
    public static float getLongAttribute(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrResId, value, true);
        if (value.type == TypedValue.TYPE_FLOAT)
            return value.getFloat();
        if (value.type == TypedValue.TYPE_FRACTION)
            return value.getFraction(1, 1);
        return value.data;
    }

    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();

        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static int dpToInt(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static String getStandardCameraPackageName(Context context) {
        return com.renneza.cglibrary.Whitelist.getCameraPackage(context);
    }

    public static List<ApplicationInfo> getInstalledPackages(Context context, int flags) {
        return com.renneza.deepdetective.Utility.getInstalledPackages(context, flags);
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the activity again with its own intent, so a changed theme or language is applied.
     */
    public static void restartActivity(Context context) {
        Activity activity = (Activity) context;
        Intent intent = activity.getIntent();
        activity.finish();
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static class ToolbarUtility {
        /**
         * Puts the title and the home-as-up arrow on the support action bar of the screen.
         */
        public static void setup(AppCompatActivity activity, String title) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    public static class ScrollHelper {
        /**
         * Lifts the action bar with a shadow once the screen's scroll view (id "mScrollView") is
         * scrolled down, and lays it flat again at the top; with alwaysElevated it keeps the
         * shadow.
         */
        public static void setup(Activity activity, boolean alwaysElevated) {
            if (!(activity instanceof AppCompatActivity)) return;
            final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar == null) return;

            final float elevation = activity.getResources().getDimension(R.dimen.card_elevation);
            final View scrollView = activity.findViewById(R.id.mScrollView);
            if (alwaysElevated || scrollView == null) {
                actionBar.setElevation(alwaysElevated ? elevation : 0);
                return;
            }
            actionBar.setElevation(0);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(() ->
                    actionBar.setElevation(scrollView.getScrollY() > 0 ? elevation : 0));
        }
    }

    public static class DateUtility {
        /**
         * Date and time in the user's chosen date and time format.
         */
        public static String dateToString(Context context, long millis) {
            Date date = new Date(millis);
            return android.text.format.DateFormat.getDateFormat(context).format(date) + " " +
                    android.text.format.DateFormat.getTimeFormat(context).format(date);
        }

        public static Date addToDate(Date date, int days) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_YEAR, days);
            return calendar.getTime();
        }

        /**
         * The start (00:00:00.000) of the day that holds the given time.
         */
        public static Date clean(long millis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
    }

    /**
     * Grant state of the permissions a package requests. An unknown package grants nothing.
     */
    public static class AppPermission {
        private String[] permissions = new String[0];
        private int[] flags = new int[0];

        public AppPermission(Context context, String packageName) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                if (info.requestedPermissions != null && info.requestedPermissionsFlags != null) {
                    permissions = info.requestedPermissions;
                    flags = info.requestedPermissionsFlags;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        public boolean granted(String permission) {
            for (int i = 0; i < permissions.length && i < flags.length; i++) {
                if (permissions[i].equals(permission))
                    return (flags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
            }
            return false;
        }

        /**
         * Usage access, read by the older Deep Detective screen's check (its own context is not
         * used). Call it on the main thread, as that screen is an Activity.
         */
        public static boolean hasUsageStats(Context context) {
            return new com.renneza.cglibrary.DeepDetective().hasUsageStatsPermission(context);
        }
    }

    public static class AnimUtility {
        /**
         * Fades the view out; it is GONE at once (INVISIBLE with keepSpace), while the fade is
         * still drawn.
         */
        public static void hide(View view, int durationMs, boolean keepSpace) {
            if (view.getVisibility() == View.VISIBLE) {
                Animation fadeOut = new AlphaAnimation(1f, 0f);
                fadeOut.setDuration(durationMs);
                view.startAnimation(fadeOut);
            }
            view.setVisibility(keepSpace ? View.INVISIBLE : View.GONE);
        }

        public static void show(View view, int durationMs) {
            view.setVisibility(View.VISIBLE);
            Animation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(durationMs);
            view.startAnimation(fadeIn);
        }

        /**
         * Shrinks the view to no height, then sets it GONE.
         */
        public static void collapse(final View view) {
            final int initialHeight = view.getMeasuredHeight();
            final int layoutHeight = view.getLayoutParams().height;
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        view.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            animation.setDuration(Math.max(150, (int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density)));
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    view.setVisibility(View.GONE);
                    // The height is given back, so a view shown again later has its own size.
                    view.getLayoutParams().height = layoutHeight;
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }
            });
            view.startAnimation(animation);
        }

        /**
         * One turn around the view's centre, for the lock button of the whitelist rows.
         */
        public static Animation lockRotation() {
            Animation rotation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotation.setDuration(500);
            return rotation;
        }
    }

    /**
     * Broadcast actions of the app, built from its package name like the signature update
     * action of deepdetective's BroadcastListener.
     */
    public static class IntentFilter {
        public static String homeWidget(Context context) {
            return context.getPackageName() + "_home_widget";
        }

        public static String toggleProtection(Context context) {
            return context.getPackageName() + "_toggle_protection";
        }

        public static String homeWidgetCallback(Context context) {
            return context.getPackageName() + "_home_widget_callback";
        }

        public static String updateTimeout(Context context) {
            return context.getPackageName() + "_update_timeout";
        }

        public static String registerUpdates(Context context) {
            return context.getPackageName() + "_register_updates";
        }

        public static String deepDetectiveScan(Context context) {
            return context.getPackageName() + "_deep_detective_scan";
        }
    }

    public static class PackageUtils {
        public static final String PLAY_STORE = "com.android.vending";
        public static final String LUCKY_PATCHER = "com.chelpus.lackypatch";

        @SuppressWarnings("deprecation")
        public static int getVersionCode(Context context) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }

        /**
         * True when the app was installed by the Play Store.
         */
        public static boolean isValidInstaller(Context context) {
            try {
                return PLAY_STORE.equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        public static boolean hasLuckyPatcher(Context context) {
            return isPackageInstalled(LUCKY_PATCHER, context.getPackageManager());
        }
    }

    public static class DeviceInfo {
        /**
         * The app and device details appended to a support mail.
         */
        @SuppressWarnings("deprecation")
        public static String getSystemInfo(Context context, String appName) {
            String version = "";
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = info.versionName + " (" + info.versionCode + ")";
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            return "App: " + appName + "\n" +
                    "Version: " + version + "\n" +
                    "Package: " + context.getPackageName() + "\n" +
                    "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n" +
                    "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")\n" +
                    "Language: " + Locale.getDefault().toString();
        }

        /**
         * An id of this device made from its build properties; the same on every call.
         */
        public static String getSystemId() {
            String hardware = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE +
                    Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
            return UUID.nameUUIDFromBytes(hardware.getBytes()).toString();
        }
    }
}
