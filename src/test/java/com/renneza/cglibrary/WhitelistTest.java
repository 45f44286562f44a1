/*
 * Tests the whitelist screen. It covers loading the installed apps with whitelisted ones first,
 * the free edition's limit to the camera app, the lock button and pull to refresh. The camera app
 * becomes known through a ResolveInfo registered for ACTION_IMAGE_CAPTURE. The whitelist is seeded
 * under "whitelisted_apps" in the ObjectStore before the activity starts. Apps load in an
 * AsyncTask, so the test waits for the adapter. In its last step it holds the task back in a list
 * and runs it later.
 */
package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhitelistTest extends CglTestBase {

    @Test
    public void listsWhitelistedFirstAndFreeEditionTogglesOnlyTheCameraApp() throws Exception {
        // The mixed-case names test the order. Whitelisted Zed comes first, then Alpha, beta,
        // Camera, compared without case; plain String order would put "Camera" before "beta".
        for (String name : new String[]{"Zed", "beta", "Alpha", "Camera"})
            install("com.example." + name.toLowerCase(), name, false, false);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        new ObjectStore(app).putList("whitelisted_apps", new ArrayList<>(Arrays.asList("com.example.zed")));

        Activity screen = Robolectric.buildActivity(Whitelist.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((AppEntry) adapter.getItem(i)).getName());
        assertEquals(Arrays.asList("Zed", "Alpha", "beta", "Camera"), names);
        // The count line reads "1", the app string and the currently_whitelisted string, joined by
        // spaces.
        assertEquals("1 " + app.getString(R.string.app) + " " + app.getString(R.string.currently_whitelisted),
                ((TextView) screen.findViewById(R.id.currently_whitelisted)).getText().toString());
        assertEquals(app.getString(R.string.only_cam), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Row 1 is Alpha, not the camera app, so in the free edition its lock opens the pro
        // dialog.
        adapter.getView(1, null, list).findViewById(R.id.b_lock).performClick();
        assertEquals(app.getString(R.string.pro_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Row 3 is Camera, the app registered for image capture. Its lock whitelists it, swaps the
        // icon and shows a snackbar with the label.
        ImageView lock = adapter.getView(3, null, list).findViewById(R.id.b_lock);
        lock.performClick();
        idle();
        assertEquals(R.mipmap.ic_whitelist_unlock, shadowOf(lock.getDrawable()).getCreatedFromResId());
        TextView snackbar = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Camera " + app.getString(R.string.added_whitelist), snackbar.getText().toString());
        assertTrue(Whitelist.isWhitelisted(app, "com.example.camera"));
        // Read with a default of 1000, so a "delay" that was never stored fails this check.
        assertEquals(20, new PrefStore(app).getInt("delay", 1000));

        // Pull to refresh, through the listener that the pull's spinner animation ends in (that
        // animation does not run here): once with more apps than the screen shows, then again while
        // the list on screen scrolls before the apps have loaded anew.
        for (int i = 0; i < 20; i++)
            install("com.example.more" + i, "More " + i, false, false);
        // mListener is a private field of SwipeRefreshLayout. Reading it by reflection gives the
        // screen's refresh listener, which the test then calls directly.
        Field refreshListener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refreshListener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) refreshListener.get(screen.findViewById(R.id.pullToRefresh));
        refresh.onRefresh();
        // 4 earlier apps plus 20 new ones give 24 rows.
        waitFor(() -> list.getAdapter().getCount() == 24);
        List<Runnable> loading = new ArrayList<>();
        // From here on, AsyncTask work goes into the loading list instead of running. The reload
        // is therefore still pending while the list scrolls, until loading.get(0) runs it.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        refresh.onRefresh();
        list.scrollListBy(list.getHeight());
        idle();
        loading.get(0).run();
        idle();
        assertEquals(24, list.getAdapter().getCount());
        // After the held reload runs, all 24 apps are listed and the now whitelisted Camera is
        // first.
        assertEquals("Camera", ((AppEntry) list.getAdapter().getItem(0)).getName());
    }
}
