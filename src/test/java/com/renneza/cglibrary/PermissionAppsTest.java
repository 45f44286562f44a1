/*
 * Checks that the permission-apps screen lists only the packages whose requested permissions
 * include the camera. Each row shows the app's label as its title and the package name as its
 * subtitle. The packages are registered with Robolectric's shadow package manager before the
 * activity is built, so the screen finds them on its first load.
 */
package com.renneza.cglibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionAppsTest {

    /**
     * Sets the label as nonLocalizedLabel, so it loads without a string resource. Calling with no
     * permissions gives a zero-length requestedPermissions array rather than null.
     */
    private static void install(String packageName, String label, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void listsOnlyAppsRequestingTheCamera() {
        install("com.example.camera", "Snap", Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        install("com.example.notes", "Notes", Manifest.permission.INTERNET);
        // This package requests nothing, so the count of 1 below also covers a package with an
        // empty permission array.
        install("com.example.empty", "Empty");

        PermissionApps screen = Robolectric.buildActivity(PermissionApps.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Snap", ((TextView) row.findViewById(R.id.tf_titel)).getText().toString());
        assertEquals("com.example.camera", ((TextView) row.findViewById(R.id.tf_subtitel)).getText().toString());
    }
}
