package com.renneza.guardproject.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.renneza.guardproject.R;

/**
 * Target of the pinned shortcuts made on the whitelist screen: opens the app named by the
 * "package_name" extra and closes at once.
 */
public class ShortcutHelper extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String packageName = getIntent().getStringExtra("package_name");
        Intent launchIntent = packageName == null ? null : getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            startActivity(launchIntent);
        } else {
            Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
