/*
 * Runs a four-digit PIN pad whose mode comes from the "passcode_status" intent extra. In mode 1 it
 * sets a new passcode by asking twice, in mode 3 it removes the stored one once it is matched, and
 * in mode 2 it only collects digits. Any other value, including the default 0, checks the entry
 * before the activity finishes. Digit buttons feed addDigit, which fills the pin images in order
 * and, on the fourth digit, hands the entry to confirmPasscode, removePasscode or checkPasscode
 * after a short delay. The stored passcode lives in PrefStore under the key "Build".
 */
package com.renneza.cglibrary;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Authentication extends Activity {

    /**
     * Prompt above the pins; it switches between the enter, re-enter and removal messages as the
     * mode and pass require.
     */
    private TextView statusText;
    /**
     * Pin N is tinted colorPrimaryDark while the entry has at least N digits and is white
     * otherwise.
     */
    private ImageView pinView1, pinView2, pinView3, pinView4;
    /**
     * Digits typed so far, from zero to four in normal use; clearPins empties it.
     */
    private String enteredPasscode = "";
    /**
     * First of the two entries while a new passcode is being set; while it is empty, the next full
     * entry counts as the first one.
     */
    private String firstPasscode = "";

    private boolean passcodeFlag = false;
    private boolean lockFlag = false;

    /**
     * Created in onCreate, which runs before any button can reach the check methods.
     */
    private PrefStore settings;
    /**
     * Set in onCreate and used only by clearPins for the error buzz.
     */
    private static Vibrator vibrator;

    /**
     * Drops the last digit and whitens the pin that showed it: with "37" entered, length 2 becomes
     * "3" and pin two turns white. An empty entry matches no branch and nothing changes.
     */
    private void deleteDigit() {
        if (enteredPasscode.length() == 1) {
            enteredPasscode = trimLastChar(enteredPasscode);
            pinView1.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        } else if (enteredPasscode.length() == 2) {
            enteredPasscode = trimLastChar(enteredPasscode);
            pinView2.setColorFilter(ContextCompat.getColor(this, android.R.color.white));

        } else if (enteredPasscode.length() == 3) {
            enteredPasscode = trimLastChar(enteredPasscode);
            pinView3.setColorFilter(ContextCompat.getColor(this, android.R.color.white));

        } else if (enteredPasscode.length() == 4) {
            enteredPasscode = trimLastChar(enteredPasscode);
            pinView4.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        }
    }

    /**
     * Empties the entry and whitens all four pins. Every caller passing true is a failed match or
     * an overflowing entry, which gets a 300 ms vibration.
     */
    private void clearPins(Boolean vibrate) {
        enteredPasscode = "";
        pinView1.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        pinView2.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        pinView3.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        pinView4.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        if (vibrate) vibrator.vibrate(300);
    }

    /**
     * Appends one digit and tints the pin at the new length. At four digits it reads the mode and
     * schedules the result check. A length of five means the user pressed again, either during the
     * wait or in mode 2 where no check runs, and the else branch wipes the entry.
     */
    private void addDigit(String num) {
        enteredPasscode += num;
        if (enteredPasscode.length() == 1) {
            pinView1.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        } else if (enteredPasscode.length() == 2) {
            pinView2.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        } else if (enteredPasscode.length() == 3) {
            pinView3.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        } else if (enteredPasscode.length() == 4) {
            pinView4.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark));

            // Read on each fourth digit; a missing extra gives 0, which is verify mode.
            final int status = getIntent().getIntExtra("passcode_status", 0);
            // The four digits as entered, as a press within the delay changes the field.
            final String entry = enteredPasscode;

            // The 150 ms delay lets the fourth pin be drawn filled before the check clears all
            // pins.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 1: set a new passcode, 2: nothing, 3: remove the passcode, otherwise verify it
                    if (status == 1) {
                        confirmPasscode(entry, status);

                    } else if (status != 2) {
                        if (status == 3) {
                            removePasscode(entry);

                        } else {
                            checkPasscode(entry);
                        }
                    }
                }
            }, 150);
        } else {
            // Only a length above four gets here, since appending always leaves at least one
            // digit.
            clearPins(true);
        }
    }

    /**
     * Two-pass confirmation. The first full entry is held and the prompt asks for it again. A
     * matching second entry is saved under "Build" and the activity finishes, while a mismatch
     * forgets both entries and starts over with a vibration. status only picks the wording: 0
     * gives the plain prompts and any other value the new-passcode ones.
     */
    private void confirmPasscode(String enter, int status) {
        if (firstPasscode.equals("")) {
            firstPasscode = enter;
            // Called from addDigit with status 1, so this shows re_enter_new_passcode.
            statusText.setText(getResources().getString(status == 0 ? R.string.re_enter_passcode : R.string.re_enter_new_passcode));
            clearPins(false);
            return;
        }

        if (firstPasscode.equals(enter)) {
            // Reset so that a later pass through the pad starts again at the first entry.
            firstPasscode = "";
            settings.putString("Build", enter);
            clearPins(false);
            finish();
            return;
        }

        // Mismatch: typing 1234 and then 1243 sends the user back to entering 1234 twice.
        firstPasscode = "";
        clearPins(true);

        statusText.setText(getResources().getString(status == 0 ? R.string.enter_passcode : R.string.enter_new_passcode));
    }

    /**
     * Success closes the pad with no further state change. A failure clears and vibrates, leaving
     * the pad open for another attempt.
     */
    private void checkPasscode(String enter) {
        String passcode = settings.getString("Build", "");

        if (passcode.equals(enter)) {
            clearPins(false);
            finish();
        } else {
            clearPins(true);
        }
    }

    /**
     * Same match as checkPasscode, but on success it stores an empty string under "Build" before
     * finishing.
     */
    private void removePasscode(String enter) {
        String passcode = settings.getString("Build", "");

        if (passcode.equals(enter)) {
            settings.putString("Build", "");
            clearPins(false);
            finish();
        } else {
            clearPins(true);
        }
    }

    /**
     * Callers pass only non-empty strings; deleteDigit checks the length first, because substring
     * would throw on an empty one.
     */
    private static String trimLastChar(String s) {
        return s.substring(0, s.length() - 1);
    }

    /**
     * In modes 1, 2 and 3, back just closes the pad. In verify mode finishAffinity closes this
     * activity and those below it in the same task instead of returning to them.
     */
    @Override
    public void onBackPressed() {
        final int status = getIntent().getIntExtra("passcode_status", 0);

        if (status != 1 && status != 2 && status != 3) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Loads the layout, the saved language and the vibrator, then picks the prompt: mode 3 shows
     * the removal text, mode 1 the new-passcode text, and every other mode the plain one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_authentication);

        settings = new PrefStore(this);

        LanguageUtil.setLanguage(this, settings.getString("language", "en"));

        // Must be set before onResume, which calls clearPins right after creation.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        pinView1 = (ImageView) findViewById(R.id.pin1);
        pinView2 = (ImageView) findViewById(R.id.pin2);
        pinView3 = (ImageView) findViewById(R.id.pin3);
        pinView4 = (ImageView) findViewById(R.id.pin4);

        statusText = (TextView) findViewById(R.id.passcode_status);

        final int status = getIntent().getIntExtra("passcode_status", 0);

        statusText.setText(getResources().getString(status == 3 ? R.string.enter_passcode_for_removal : status == 1 ? R.string.enter_new_passcode : R.string.enter_passcode));

        LinearLayout delete = (LinearLayout) findViewById(R.id.b_delete);
        LinearLayout cancel = (LinearLayout) findViewById(R.id.b_cancel);

        LinearLayout b0 = (LinearLayout) findViewById(R.id.b_0);
        LinearLayout b1 = (LinearLayout) findViewById(R.id.b_1);
        LinearLayout b2 = (LinearLayout) findViewById(R.id.b_2);
        LinearLayout b3 = (LinearLayout) findViewById(R.id.b_3);
        LinearLayout b4 = (LinearLayout) findViewById(R.id.b_4);
        LinearLayout b5 = (LinearLayout) findViewById(R.id.b_5);
        LinearLayout b6 = (LinearLayout) findViewById(R.id.b_6);
        LinearLayout b7 = (LinearLayout) findViewById(R.id.b_7);
        LinearLayout b8 = (LinearLayout) findViewById(R.id.b_8);
        LinearLayout b9 = (LinearLayout) findViewById(R.id.b_9);

        // Cancel goes through onBackPressed so the same mode rule applies, which means it exits
        // the whole task in verify mode.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDigit();
            }
        });

        // Each digit button passes its own digit to addDigit as a one-character string.
        b0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDigit("0");
            }
        });

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDigit("1");
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDigit("2");
            }
        });

        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDigit("3");
            }
        });

        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDigit("4");
            }
        });

        b5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDigit("5");
            }
        });

        b6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDigit("6");
            }
        });

        b7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDigit("7");
            }
        });

        b8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDigit("8");
            }
        });

        b9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDigit("9");
            }
        });
    }

    /**
     * The pad is emptied on every resume, for example when the user comes back midway through an
     * entry.
     */
    @Override
    protected void onResume() {
        super.onResume();
        clearPins(false);
    }

    /**
     * TRIM_MEMORY_UI_HIDDEN arrives when the app's UI leaves the screen. Finishing then discards
     * any half-typed entry and any pending first passcode.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            finish();
        }
    }
}
