/*
 * Checks that TinyDB, PrefStore and ObjectStore, built on the same Context, read and write the
 * same keys, so a value stored through one is seen by the others. It also covers object lists read
 * back as a requested class, and a single object that is stored and removed, after which getObject
 * throws NullPointerException.
 */
package com.renneza.guardproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.renneza.cglibrary.NotificationCenter;
import com.renneza.cglibrary.ObjectStore;
import com.renneza.cglibrary.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TinyDBTest {

    @Test
    public void threeStoresShareKeysAndAbsentObjectThrows() {
        Context context = RuntimeEnvironment.getApplication();
        TinyDB tinyDB = new TinyDB(context);
        PrefStore prefs = new PrefStore(context);
        ObjectStore objectStore = new ObjectStore(context);

        // Whitelist (ObjectStore) writes what BackgroundService and the newer whitelist read.
        objectStore.putInt("delay", 20);
        // Both TinyDB.getListString and PrefStore.getStringList read this list back in the same
        // order.
        objectStore.putList("whitelisted_apps", new ArrayList<>(Arrays.asList("a.b", "c.d")));
        // The default of 1000 is not returned because the key was just written, so the stored 20
        // comes back.
        assertEquals(20, prefs.getInt("delay", 1000));
        assertEquals(Arrays.asList("a.b", "c.d"), tinyDB.getListString("whitelisted_apps"));
        assertEquals(Arrays.asList("a.b", "c.d"), prefs.getStringList("whitelisted_apps"));

        tinyDB.putBoolean("enable_deepdetective", false);
        // The default of true would come back if the stores used different keys; false proves the
        // TinyDB write is visible here.
        assertEquals(false, objectStore.getBoolean("enable_deepdetective", true));
        tinyDB.putListString("Logfile_today", new ArrayList<>(Arrays.asList("x")));
        assertEquals(Arrays.asList("x"), objectStore.getList("Logfile_today"));

        // Object lists come back as the class asked for.
        ArrayList<Object> items = new ArrayList<>();
        items.add(new NotificationCenter.NotificationItem("t", "m", "01.01.2024 10:00"));
        prefs.putList("Notifications", items);
        // getList is given the element class, so the item comes back as a NotificationItem that
        // can be cast and read.
        NotificationCenter.NotificationItem item = (NotificationCenter.NotificationItem) prefs.getList("Notifications", NotificationCenter.NotificationItem.class).get(0);
        assertEquals("m", item.getMessage());

        tinyDB.putObject("v", CheckActivity.Version.PRO);
        assertSame(CheckActivity.Version.PRO, tinyDB.getObject("v", CheckActivity.Version.class));
        tinyDB.removeKey("v");
        // After removeKey the lookup must throw NullPointerException; returning normally reaches
        // fail.
        try {
            tinyDB.getObject("v", CheckActivity.Version.class);
            fail("absent object must throw");
        } catch (NullPointerException expected) {
        }
    }
}
