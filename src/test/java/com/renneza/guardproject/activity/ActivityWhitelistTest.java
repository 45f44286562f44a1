/*
 * Builds ActivityWhitelist over packages installed into Robolectric's package manager and a
 * whitelist stored in TinyDB. It checks the sections, search, the rules for free and pro users,
 * saving on pause, reports and pinned shortcuts. The start helper controls when the app list
 * loads, and item and titles bind rows the way the RecyclerView would. tearDown clears test
 * purchases and the static installedPackages cache, so a later test loads the list afresh. The
 * free part runs first; the pro part builds a second activity after a purchase is checked through
 * CheckActivity.checkProfessional.
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.renneza.deepdetective.EngineTests;
import com.renneza.guardproject.CheckActivity;
import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The whitelist. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWhitelistTest {

    @After
    public void tearDown() {
        BillingClient.testPurchases.clear();
        ActivityWhitelist.installedPackages = null;
    }

    /**
     * The label is set as nonLocalizedLabel and becomes the row title; no flags are set on the
     * application.
     */
    private static void install(Context context, String packageName, String label, long firstInstallTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = firstInstallTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Starts the screen; as on a device, its first frame (with the menu) comes before the app list. */
    private static RecyclerView start(ActivityController<ActivityWhitelist> controller) {
        // The paused executor holds the list-loading task until runAll, so the first frames run
        // with an empty list.
        PausedExecutorService appList = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(appList);
        controller.setup();
        // 100 ms of main-looper time lets the first frame and menu be set up before the list
        // arrives; the idle after runAll delivers the loaded result to the adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        appList.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().findViewById(R.id.mRecyclerView);
    }

    /** Binds list item i as the list does. */
    private static View item(RecyclerView list, int i) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Uses the adapter's view type for position i, since headers and app rows are created with
        // different view types.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads every row's title, headers included, so the sections can be compared as one list.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) item(list, i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private static SearchView findSearchView(View view) {
        // Depth-first walk of the view tree that returns the first SearchView found, or null if
        // there is none.
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void sectionsSearchFreeRulesSaveReportAndShortcut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // User apps are those installed after the system (the benchmark, cached in a static, is reset).
        Field benchmark = com.renneza.deepdetective.Utility.PackageUtils.class.getDeclaredField("beforeInstallTime");
        benchmark.setAccessible(true);
        // Clearing the cached benchmark forces PackageUtils to compute it again from the packages
        // installed below.
        benchmark.set(null, null);
        long now = System.currentTimeMillis();
        install(context, "com.android.settings", "Settings", now - TimeUnit.DAYS.toMillis(7));
        install(context, "com.android.camera", "Camera", now);
        install(context, "com.example.notes", "Notes", now);
        install(context, "com.example.chat", "Chat", now);
        // Notes starts whitelisted, so it is listed under Whitelisted apps.
        new TinyDB(context).putListString("whitelisted_apps", new ArrayList<>(Collections.singletonList("com.example.notes")));

        ActivityController<ActivityWhitelist> controller = Robolectric.buildActivity(ActivityWhitelist.class);
        RecyclerView list = start(controller);
        ActivityWhitelist free = controller.get();
        // Eight rows in all; positions 2, 4 and 7 are Notes, Camera and Chat, which the clicks
        // below rely on.
        assertEquals(Arrays.asList("Whitelist", "Whitelisted apps", "Notes", "Recommended apps", "Camera", "Face unlock",
                "Installed apps", "Chat"), titles(list));

        // Search by package name: a count header, then the match with the found part coloured.
        SearchView search = findSearchView(free.getWindow().getDecorView());
        search.setQuery("example.no", false);
        // The filtered list arrives asynchronously, so the test waits for the count header plus
        // one match.
        EngineTests.await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("1 apps found", "Notes"), titles(list));
        Spanned found = (Spanned) ((TextView) item(list, 1).findViewById(R.id.subtitle)).getText();
        ForegroundColorSpan span = found.getSpans(0, found.length(), ForegroundColorSpan.class)[0];
        // The subtitle holds com.example.notes, and "example.no" begins after "com.", at index 4,
        // where the colour span starts.
        assertEquals(4, found.getSpanStart(span));
        search.setQuery("", false);
        // Clearing the query brings back all eight rows.
        EngineTests.await(() -> list.getAdapter().getItemCount() == 8);

        // Free: other apps ask to upgrade, the camera app is added, removal always works.
        item(list, 7).findViewById(R.id.lock).performClick();
        assertEquals(free.getString(R.string.whitelist_dialog_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mTitleNormal)).getText().toString());
        View camera = item(list, 4);
        camera.findViewById(R.id.lock).performClick();
        assertEquals("Camera was added to the whitelist.", ShadowToast.getTextOfLatestToast());
        // Position 2 is Notes, which was stored as whitelisted at the start.
        item(list, 2).findViewById(R.id.lock).performClick();
        assertEquals("Notes was removed from the whitelist.", ShadowToast.getTextOfLatestToast());

        // Report is for pro; the camera app's shortcut is pinned, pointing at ShortcutHelper.
        camera.findViewById(R.id.report).performClick();
        assertEquals(free.getString(R.string.only_pro), ShadowToast.getTextOfLatestToast());
        camera.findViewById(R.id.shortcut).performClick();
        // The pinned shortcut's id and its package_name extra are both the package name.
        ShortcutInfo shortcut = context.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("com.android.camera", shortcut.getId());
        assertEquals("com.android.camera", shortcut.getIntent().getStringExtra("package_name"));

        // The list is saved on pause, with the delay for a non-empty list.
        controller.pause();
        TinyDB tinyDB = new TinyDB(context);
        // Only the camera package remains, since Notes was removed and Chat was refused; delay
        // reads 50 afterwards.
        assertEquals(Collections.singletonList("com.android.camera"), tinyDB.getListString("whitelisted_apps"));
        assertEquals(50, tinyDB.getInt("delay", 0));

        // Pro, through the real restore check: any app is added, and report opens the app detail.
        BillingClient.testPurchases.add(new Purchase("{\"productId\":\"com.renneza.cameraguardfree.app.free2pro\"}", ""));
        CheckActivity.checkProfessional(context, null);
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<ActivityWhitelist> proController = Robolectric.buildActivity(ActivityWhitelist.class);
        RecyclerView proList = start(proController);
        // Chat's row is found by its title rather than by a fixed position.
        View chat = item(proList, titles(proList).indexOf("Chat"));
        chat.findViewById(R.id.lock).performClick();
        assertEquals("Chat was added to the whitelist.", ShadowToast.getTextOfLatestToast());
        chat.findViewById(R.id.report).performClick();
        // For pro, report starts ActivityAppDisplay with the package as its "package" extra.
        Intent detail = shadowOf(proController.get()).getNextStartedActivity();
        assertEquals(ActivityAppDisplay.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.example.chat", detail.getStringExtra("package"));
    }
}
