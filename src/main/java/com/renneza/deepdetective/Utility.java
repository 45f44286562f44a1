/*
 * Static helpers: hashing a file into lowercase hex, shifting every char of a string up or down by
 * one, reversing a string, listing installed applications with a shell fallback, and deciding
 * whether an app counts as a system app. The system check compares an app's first-install time,
 * rounded by DateUtils.clean, with a benchmark taken once from a known system package and cached
 * in a static field.
 */
package com.renneza.deepdetective;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class Utility {

    /**
     * An empty array returns true.
     */
    public static boolean areAllTrue(boolean[] array) {
        for (boolean b : array) if (!b) return false;
        return true;
    }

    private final static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two lowercase hex chars, high nibble first: 0x3F gives "3f", so the output
     * is twice the input length.
     */
    private static String bytetoHexFormatted(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Streams the file through the named digest in 8 KB chunks. Returns an empty string when the
     * algorithm is unknown, the file cannot be opened or a read fails, so callers cannot tell
     * those cases apart.
     */
    public static String calculateSHA(String typeOfHash, File path) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(typeOfHash);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }

        InputStream fis;
        try {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            return "";
        }

        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = fis.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, n);
            }
            return bytetoHexFormatted(messageDigest.digest());
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String decrease(String myString) {
        StringBuilder newString = new StringBuilder();
        for (char each : myString.toCharArray()) {
            each--;
            newString.append(each);
        }
        return String.valueOf(newString);
    }

    public static String increase(String myString) {
        StringBuilder newString = new StringBuilder();
        for (char each : myString.toCharArray()) {
            each++;
            newString.append(each);
        }
        return String.valueOf(newString);
    }

    /**
     * When PackageManager throws, falls back to the shell command "pm list packages" and looks
     * each listed name up. Any exception in the fallback ends the loop, and the packages gathered
     * so far are returned.
     */
    public static List<ApplicationInfo> getInstalledPackages(Context context, int flags) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getInstalledApplications(flags);
        } catch (Exception ignored) {
            List<ApplicationInfo> packs = new ArrayList<>();
            BufferedReader reader = null;
            try {
                Process process = Runtime.getRuntime().exec("pm list packages");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines read "package:<name>"; everything after the first colon is the package
                    // name.
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(line.substring(line.indexOf(':') + 1), flags);
                    packs.add(applicationInfo);
                }
                process.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return packs;
        }
    }

    public static String reverse(String text) {
        return new StringBuilder(text).reverse().toString();
    }

    public static class DateUtils extends android.text.format.DateUtils {
        /**
         * Adds one day, then truncates to midnight by formatting and parsing in local time: a time
         * on day D at 15:40 becomes midnight starting day D+1, so comparisons work per day. A
         * parse failure returns the unrounded time.
         */
        static Date clean(long time) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(time));
            calendar.add(Calendar.DAY_OF_YEAR, 1);

            final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            try {
                return df.parse(df.format(calendar.getTime()));
            } catch (ParseException e) {
                return new Date(time);
            }
        }
    }

    public static class PackageUtils {

        // This will be the benchmark.
        private static Date beforeInstallTime;

        /**
         * Gets the first install date of a system package and uses it as a benchmark.
         *
         * @param packageManager To get packageInfo.
         * @return Install date of a system package, or the current date if none was found.
         */
        private static Date getASystemPackage(PackageManager packageManager) {
            try {
                // Candidates are tried in this order and the first one found wins. The fallback
                // new Date() is not passed through clean, so it keeps the time of day.
                return DateUtils.clean(packageManager.getPackageInfo("com.android.settings", 0).firstInstallTime);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            try {
                return DateUtils.clean(packageManager.getPackageInfo("com.android.systemui", 0).firstInstallTime);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            try {
                return DateUtils.clean(packageManager.getPackageInfo("com.android.bluetooth", 0).firstInstallTime);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            try {
                return DateUtils.clean(packageManager.getPackageInfo("com.android.mtp", 0).firstInstallTime);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            try {
                return DateUtils.clean(packageManager.getPackageInfo("com.android.shell", 0).firstInstallTime);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            try {
                return DateUtils.clean(packageManager.getPackageInfo("com.android.phone", 0).firstInstallTime);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            return new Date();
        }

        /**
         * Checks whether the given ApplicationInfo is from the system or not.
         *
         * @param packageManager To get packageInfo from given ApplicationInfo.
         * @param applicationInfo ApplicationInfo object from package to check.
         * @return True if this is a system package, False if not.
         */
        public static boolean isSystemApp(PackageManager packageManager, ApplicationInfo applicationInfo) {

            // A null info or a system or updated-system flag counts as system without any
            // install-time lookup.
            if (applicationInfo == null || (applicationInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) != 0) {
                return true;
            }

            try {

                // Let's initialize our max time and check there once.
                if (beforeInstallTime == null)
                    beforeInstallTime = getASystemPackage(packageManager);

                // Both sides are rounded to the following midnight, so an app first installed on
                // the same day as the benchmark compares equal and counts as system. A failed
                // lookup of the package returns false through the catch.
                Date inspectTime = DateUtils.clean(packageManager.getPackageInfo(applicationInfo.packageName, 0).firstInstallTime);
                return inspectTime.compareTo(beforeInstallTime) <= 0;

            } catch (Exception e) {
                return false;
            }
        }
    }
}
