/*
 * Tests two helpers of the engine's Utility class. calculateSHA hashes a file's bytes with a named
 * digest and answers an empty string for an unknown algorithm or a missing file.
 * PackageUtils.isSystemApp counts an app as system by its flag, by null info, or by its install
 * time measured against a benchmark cached in a static field. The second test clears that field
 * first; otherwise it would hold a value computed from an earlier test's packages.
 */
package com.renneza.deepdetective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void calculateShaHashesTheFileOrAnswersEmpty() throws Exception {
        File file = folder.newFile("data.bin");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        // The three bytes must hash to the fixed 64-character lowercase hex digest. The next two
        // lines expect an empty string for an unknown algorithm name and for a file that does not
        // exist.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Utility.calculateSHA("SHA-256", file));
        assertEquals("", Utility.calculateSHA("NO-SUCH-HASH", file));
        assertEquals("", Utility.calculateSHA("SHA-256", new File(folder.getRoot(), "missing.bin")));
    }

    @Test
    public void isSystemAppByFlagNullOrInstallDay() throws Exception {
        // The benchmark is cached in a static field: start without one so this test's packages count.
        Field benchmark = Utility.PackageUtils.class.getDeclaredField("beforeInstallTime");
        benchmark.setAccessible(true);
        benchmark.set(null, null);

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        long weekAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
        // com.android.settings and one other package are installed a week ago, and a third is
        // installed now. Only the week-old package counts as system.
        install("com.android.settings", weekAgo);
        ApplicationInfo preinstalled = install("com.example.preinstalled", weekAgo);
        ApplicationInfo userApp = install("com.example.userapp", System.currentTimeMillis());

        ApplicationInfo flagged = new ApplicationInfo();
        // FLAG_SYSTEM alone is enough, even though no package is installed for this info. A null
        // info also counts as a system app.
        flagged.flags = ApplicationInfo.FLAG_SYSTEM;
        assertTrue(Utility.PackageUtils.isSystemApp(pm, flagged));
        assertTrue(Utility.PackageUtils.isSystemApp(pm, null));
        assertTrue(Utility.PackageUtils.isSystemApp(pm, preinstalled));
        assertFalse(Utility.PackageUtils.isSystemApp(pm, userApp));
    }

    /**
     * Returns the very ApplicationInfo that was installed, so isSystemApp is asked about the
     * object the package manager holds.
     */
    private static ApplicationInfo install(String packageName, long firstInstallTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = firstInstallTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info.applicationInfo;
    }
}
