/*
 * Opens ActivityAppDisplay on packages installed into Robolectric's package manager and checks the
 * detail screen. It covers permission icons by grant state, access counts taken from TinyDB lists
 * keyed by package name, the dialog of today's entries, the uninstall intent, and the
 * all-permissions screen in ActivityPermissionAll. It then checks that a system app gets a
 * disabled uninstall button and that an unknown package finishes the activity with an error toast.
 * All steps share the install and open helpers, and the cached install-time benchmark is cleared
 * first.
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.utility.view.MainButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivityAppDisplayTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a minimal PackageInfo whose label is the package name; systemFlag goes into
     * applicationInfo.flags, and permissions and flags are parallel arrays, where entry i of flags
     * holds the grant bits of permission i.
     */
    private void install(String packageName, long installed, int systemFlag, String[] permissions, int[] flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = installed;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName;
        info.applicationInfo.flags = systemFlag;
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * The package to show travels as the "package" extra; setup runs the activity through create,
     * start and resume.
     */
    private ActivityAppDisplay open(String packageName) {
        return Robolectric.buildActivity(ActivityAppDisplay.class,
                new Intent(app, ActivityAppDisplay.class).putExtra("package", packageName)).setup().get();
    }

    /**
     * Reads the resource id the drawable was created from, so icons can be compared with
     * R.drawable constants.
     */
    private static int imageOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detailShowsGrantsCountsAndAllPermissions() throws Exception {
        // A user app is one installed after the system's own packages (the benchmark is cached).
        Field benchmark = com.renneza.deepdetective.Utility.PackageUtils.class.getDeclaredField("beforeInstallTime");
        benchmark.setAccessible(true);
        // Setting the private static to null through reflection makes PackageUtils compute it
        // again from the packages installed below.
        benchmark.set(null, null);
        long now = System.currentTimeMillis();
        install("com.android.settings", now - TimeUnit.DAYS.toMillis(7), ApplicationInfo.FLAG_SYSTEM, null, null);
        int granted = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        // CAMERA and INTERNET are granted and RECORD_AUDIO is not, so camera and internet show
        // active, mic shows inactive, and the all-permissions summary counts 2 of 3.
        install("com.example.cam", now, 0, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.INTERNET}, new int[]{granted, 0, granted});
        // The framework's clock (DateUtils.isToday) starts in 1970 under Robolectric.
        SystemClock.setCurrentTimeMillis(now);
        // Entries are stored in yyyyMMddHHmmss form, so the two entries formatted from now fall on
        // today and the 2020 one does not.
        String today = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(now));
        TinyDB tinyDB = new TinyDB(app);
        // The plain key gives 2 for today and 3 in total; the _canAccess list below gives 1
        // allowed.
        tinyDB.putListString("com.example.cam", new ArrayList<>(Arrays.asList(today, today, "20200101120000")));
        tinyDB.putListString("com.example.cam_canAccess", new ArrayList<>(Arrays.asList("20200101120000")));

        ActivityAppDisplay detail = open("com.example.cam");
        assertEquals(R.drawable.vector_camera_active, imageOf(detail.findViewById(R.id.cam)));
        assertEquals(R.drawable.vector_mic_inactive, imageOf(detail.findViewById(R.id.mic)));
        assertEquals(R.drawable.vector_internet_active, imageOf(detail.findViewById(R.id.internet)));
        assertEquals("2", ((TextView) detail.findViewById(R.id.accessToday)).getText().toString());
        assertEquals("3", ((TextView) detail.findViewById(R.id.accessTotal)).getText().toString());
        assertEquals("1", ((TextView) detail.findViewById(R.id.accessAllowed)).getText().toString());
        detail.findViewById(R.id.accessTodayArea).performClick();
        // Idling the main looper lets the click's dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView blockedToday = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.mListView);
        assertEquals(2, blockedToday.getAdapter().getCount());

        // A user app can be uninstalled.
        detail.findViewById(R.id.uninstall).performClick();
        Intent uninstallIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstallIntent.getAction());
        assertEquals("package:com.example.cam", uninstallIntent.getDataString());

        // All permissions, each with its grant state.
        detail.findViewById(R.id.all_permission).performClick();
        ActivityPermissionAll all = Robolectric.buildActivity(ActivityPermissionAll.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals(all.getString(R.string.permissions_granted_count, 2, 3),
                ((TextView) all.findViewById(R.id.permissionSummary)).getText().toString());
        RecyclerView list = all.findViewById(R.id.mRecyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        // Creates a holder of view type 0 and binds position 1, the RECORD_AUDIO entry with flag
        // 0, so its state icon must be the denied one.
        RecyclerView.ViewHolder mic = list.getAdapter().createViewHolder(list, 0);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(mic, 1);
        assertEquals(R.drawable.ic_permission_denied, imageOf(mic.itemView.findViewById(R.id.permissionState)));

        // A system app gets the disabled button; an unknown package closes with the error toast.
        install("com.example.system", now, ApplicationInfo.FLAG_SYSTEM, null, null);
        // With FLAG_SYSTEM set, the uninstall button must not be clickable and must show the
        // cannot-uninstall text.
        MainButton system = open("com.example.system").findViewById(R.id.uninstall);
        assertFalse(system.isClickable());
        assertEquals(app.getString(R.string.appDisplay_cantUninstall), system.getText().toString());
        // finish() in onCreate: the system goes on with neither onStart nor onResume.
        ActivityAppDisplay unknown = Robolectric.buildActivity(ActivityAppDisplay.class,
                new Intent(app, ActivityAppDisplay.class).putExtra("package", "com.example.missing")).create().get();
        assertTrue(unknown.isFinishing());
        // The error string is a format whose single argument is the missing package name.
        assertEquals(String.format(app.getString(R.string.appDisplay_error), "com.example.missing"), ShadowToast.getTextOfLatestToast());
    }
}
