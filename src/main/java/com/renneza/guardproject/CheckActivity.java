/*
 * Works out which of two app variants is running and whether the user has a Pro unlock or a live
 * subscription, keeping the answers in TinyDB storage. The static queries read the package name,
 * an active license from Settings and values stored in TinyDB, so they reflect whatever was last
 * written. checkProfessional connects to Play Billing, and on success checkSubs rewrites those
 * stored values from the owned purchases and sets the DeepDetective pro flag. onCreate copies the
 * query results into fields for subclasses.
 */
package com.renneza.guardproject;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.renneza.deepdetective.DeepDetective;
import com.renneza.guardproject.activity.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckActivity extends BaseActivity {
    /**
     * Lookup lists for isMG, isCG and getAppName; getAppName and the SKU getters test only the MG
     * list, so a package in neither list is handled as Camera Guard.
     */
    public static String[] packagesMG = new String[]{"com.renneza.microguardfree", "com.renneza.microguardprofessional"};
    public static String[] packagesCG = new String[]{"com.renneza.cameraguardfree", "com.renneza.cameraguardprofessional"};
    public static String mgFree = "com.renneza.microguardfree";
    public static String mgPro = "com.renneza.microguardprofessional";
    public static String cgFree = "com.renneza.cameraguardfree";
    public static String cgPro = "com.renneza.cameraguardprofessional";
    /**
     * Filled once in onCreate, so they keep their values even if a later billing check changes
     * what is stored.
     */
    protected boolean isCG = false;
    protected boolean isMG = false;
    protected boolean hasPro = false;
    protected boolean hasSubscription = false;
    protected boolean isDarkMode = false;

    /**
     * Each SKU getter returns the Micro Guard product id when isMG is true and the Camera Guard id
     * in every other case.
     */
    protected static String getSkuUpgrade(Context context) {
        return (isMG(context)) ? "com.renneza.microguardfree.app.free2pro" : "com.renneza.cameraguardfree.app.free2pro";
    }

    protected static String getSkuPack1(Context context) {
        return (isMG(context)) ? "com.renneza.microguardfree.app.pack1" : "com.renneza.cameraguardfree.app.pack1";
    }

    protected static String getSkuPack2(Context context) {
        return (isMG(context)) ? "com.renneza.microguardfree.app.pack2" : "com.renneza.cameraguardfree.app.pack2";
    }

    protected static String getSkuMonth(Context context) {
        return (isMG(context)) ? "com.renneza.microguardfree.sub.month" : "com.renneza.cameraguardfree.sub.month";
    }

    protected static String getSkuYear(Context context) {
        return (isMG(context)) ? "com.renneza.microguardfree.sub.year" : "com.renneza.cameraguardfree.sub.year";
    }

    protected static String getSkuLifetime(Context context) {
        return (isMG(context)) ? "com.renneza.microguardfree.sub.lifetime" : "com.renneza.cameraguardfree.sub.lifetime";
    }

    /**
     * A paid package or an active license returns true without touching storage; otherwise the
     * stored Version under the current app-version key must be PRO, and any exception while
     * reading it counts as not Pro.
     */
    public static boolean hasPro(Context context) {
        if (context.getPackageName().equals(mgPro)) return true;
        if (context.getPackageName().equals(cgPro)) return true;
        if (Settings.isLicenseActive(context)) return true;

        try {
            return new TinyDB(context).getObject(Settings.getCurrentAppVersion(context), Version.class) == Version.PRO;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * An active license counts as subscribed; otherwise only a stored Month, Year or Lifetime
     * counts, so None or a read failure gives false.
     */
    public static boolean hasSubscription(Context context) {
        if (Settings.isLicenseActive(context)) return true;

        try {
            Subscription subscription = new TinyDB(context).getObject("dd_live_subscription", Subscription.class);
            return subscription == Subscription.Month || subscription == Subscription.Year || subscription == Subscription.Lifetime;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Needs hasSubscription first, then reads storage again, so an active license with None stored
     * still returns false here.
     */
    public static boolean isLifeTime(Context context) {
        if (!hasSubscription(context)) return false;

        try {
            Subscription subscription = new TinyDB(context).getObject("dd_live_subscription", Subscription.class);
            return subscription == Subscription.Lifetime;
        } catch (Exception exception) {
            return false;
        }
    }

    public static String getAppName(Context context) {
        return (Arrays.asList(packagesMG).contains(context.getPackageName())) ? "Micro Guard" : "Camera Guard";
    }

    public static boolean isCG(Context context) {
        return Arrays.asList(packagesCG).contains(context.getPackageName());
    }

    public static boolean isMG(Context context) {
        return Arrays.asList(packagesMG).contains(context.getPackageName());
    }

    public static void checkProfessional(Context context, View.OnClickListener onClickListener) {
        checkProfessional(context, true, onClickListener);
    }

    /**
     * The listener is called with a null view on success, on failure and on exceptions, so it
     * works as a completion callback, not a sign of Pro; it may be null.
     */
    public static void checkProfessional(Context context, boolean checkLicense, View.OnClickListener onClickListener) {
        // With an active license and checkLicense true, billing is skipped and the stored values
        // are not refreshed.
        if (checkLicense && Settings.isLicenseActive(context)) {
            if (onClickListener != null)
                onClickListener.onClick(null);
            return;
        }

        try {
            // The purchases-updated listener is empty because this client only queries purchases
            // the user already owns.
            BillingClient mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener((result, list) -> {
            }).build();

            mBillingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // checkSubs runs only on an OK setup; any Throwable from it is swallowed so
                    // that the listener and endConnection still run.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        try {
                            checkSubs(context, mBillingClient);
                        } catch (Throwable ignored) {
                        }
                    }
                    if (onClickListener != null)
                        onClickListener.onClick(null);
                    // Each check builds its own client and closes it after the callback.
                    mBillingClient.endConnection();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    if (onClickListener != null)
                        onClickListener.onClick(null);
                    mBillingClient.endConnection();
                }
            });
        } catch (Throwable ignored) {
            if (onClickListener != null)
                onClickListener.onClick(null);
        }
    }

    /**
     * Gathers the SKUs of all PURCHASED items from both the in-app and the subscription queries
     * into one list, skipping pending ones. A query that fails or returns a null list adds
     * nothing, which leads to STD and None being stored.
     */
    private static void checkSubs(Context context, BillingClient billingClient) {
        TinyDB tinyDB = new TinyDB(context);
        List<String> skuList = new ArrayList<>();

        Purchase.PurchasesResult inAppResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (inAppResult.getResponseCode() == BillingClient.BillingResponseCode.OK && inAppResult.getPurchasesList() != null) {
            for (Purchase purchase : inAppResult.getPurchasesList()) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    skuList.add(purchase.getSku());
            }
        }
        Purchase.PurchasesResult subResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (subResult.getResponseCode() == BillingClient.BillingResponseCode.OK && subResult.getPurchasesList() != null) {
            for (Purchase purchase : subResult.getPurchasesList()) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    skuList.add(purchase.getSku());
            }
        }


        // Owning any one of upgrade, pack1 or pack2 is enough: owning only pack2 under Micro Guard
        // stores PRO and the name "Micro Guard Pro". Otherwise STD and the " Free" suffix are
        // written.
        if (skuList.contains(getSkuUpgrade(context)) || skuList.contains(getSkuPack1(context)) || skuList.contains(getSkuPack2(context))) {
            tinyDB.putObject(Settings.getCurrentAppVersion(context), Version.PRO);
            tinyDB.putString(Settings.getCurrentAppName(context), getAppName(context) + " Pro");
        } else {
            tinyDB.putObject(Settings.getCurrentAppVersion(context), Version.STD);
            tinyDB.putString(Settings.getCurrentAppName(context), getAppName(context) + " Free");
        }
        // When several plans are owned, Lifetime wins over Year and Year over Month. Only the Year
        // branch sets the "trial" flag to false.
        if (skuList.contains(getSkuLifetime(context))) {
            tinyDB.putObject("dd_live_subscription", Subscription.Lifetime);
            DeepDetective.getInstance().isProUser = true;
        } else if (skuList.contains(getSkuYear(context))) {
            tinyDB.putObject("dd_live_subscription", Subscription.Year);
            tinyDB.putBoolean("trial", false);
            DeepDetective.getInstance().isProUser = true;
        } else if (skuList.contains(getSkuMonth(context))) {
            tinyDB.putObject("dd_live_subscription", Subscription.Month);
            DeepDetective.getInstance().isProUser = true;
        } else {
            tinyDB.putObject("dd_live_subscription", Subscription.None);
            DeepDetective.getInstance().isProUser = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hasPro = hasPro(this);
        hasSubscription = hasSubscription(this);
        // A stored theme value of 1 means dark mode; any other value means light.
        isDarkMode = Settings.getCurrentTheme(this) == 1;
        isCG = isCG(this);
        isMG = isMG(this);
    }

    /**
     * Stored through TinyDB.putObject under the app-version key that Settings supplies.
     */
    public enum Version {STD, PRO}

    public enum Subscription {None, Month, Year, Lifetime}
}
