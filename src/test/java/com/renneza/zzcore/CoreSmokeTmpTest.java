package com.renneza.zzcore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renneza.guardproject.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreSmokeTmpTest {
    @Test
    public void screens() {
        new TinyDB(RuntimeEnvironment.getApplication()).putString("Build", "1234");
        new TinyDB(RuntimeEnvironment.getApplication()).putInt("theme", 1);
        String[] errs = new String[4];
        try { Robolectric.buildActivity(com.renneza.guardproject.activity.SideBar.class).setup().get(); } catch (Throwable t) { t.printStackTrace(); errs[0] = t.toString(); }
        try { android.app.Activity a = Robolectric.buildActivity(com.renneza.guardproject.activity.Settings.class).setup().get();
              com.renneza.cglibrary.LanguageUtil.showLanguageDialog(a); shadowOf(Looper.getMainLooper()).idle();
              com.renneza.cglibrary.BaseActivity.showProDialog(a, com.renneza.cglibrary.R.drawable.ic_pro_pc);
        } catch (Throwable t) { t.printStackTrace(); errs[1] = t.toString(); }
        try { Robolectric.buildActivity(com.renneza.cglibrary.NotificationCenter.class).setup().get(); } catch (Throwable t) { t.printStackTrace(); errs[2] = t.toString(); }
        try { Robolectric.buildActivity(com.renneza.cameraguardfree.Main.class).setup().get(); } catch (Throwable t) { t.printStackTrace(); errs[3] = t.toString(); }
        for (String e : errs) System.out.println("SMOKE: " + e);
    }
}
