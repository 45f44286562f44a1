/*
 * Settings screen for two scanning modes: a standard mode that needs usage access permission, and
 * a live mode, shown only with a subscription, that runs on a weekly schedule. The standard switch
 * stores its flag only while usage access is granted; otherwise it sends the user to the system
 * settings, and onResume finishes that flow using askingDeepDetective. The live section edits one
 * shared LiveTime (a time plus seven weekday flags), and every change goes through scheduleJob,
 * which saves it and calls createJob. createJob reads the saved schedule back, cancels the
 * previous alarm and sets one alarm for the nearest selected day, found by LiveTime.addDays.
 */
package com.renneza.guardproject.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renneza.deepdetective.Listener;
import com.renneza.deepdetective.cloud.Cloud;
import com.renneza.deepdetective.database.Database;
import com.renneza.guardproject.CheckActivity;
import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.utility.CustomDialog;
import com.renneza.guardproject.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ActivityDeepDetective extends CheckActivity {
    /**
     * Read from the system clock setting in setupDeepDetectiveLive; it decides both the label
     * format and the mode of the time picker.
     */
    private boolean format24 = false;
    /**
     * Shared by every day button and the time picker, which change it in place; scheduleJob saves
     * this same instance.
     */
    private LiveTime liveTimeObject;
    /**
     * True only while the user has been sent to the usage access settings, so onResume can tell a
     * return from that screen apart from any other resume.
     */
    private boolean askingDeepDetective = false;

    private SwitchCompat switchDeepDetectiveLive, switchDeepDetectiveStd;

    /**
     * The positive button opens the system usage access screen; the result is checked in onResume,
     * not here.
     */
    private void askDDPermission() {
        new CustomDialog(this)
                .setTitle(R.string.dialog_deepDetectiveStd_title).setMessage(R.string.dialog_deepDetectiveStd_desc)
                .setPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Set before startActivity so that the following onResume sees it.
                            askingDeepDetective = true;
                            startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
                        } catch (Exception e) {
                            // Reset when the settings screen cannot be opened, so onResume does
                            // not react to a return that never happens.
                            askingDeepDetective = false;
                            Toast.makeText(getContext(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Sets one alarm for the next selected weekday at the stored time. Nothing is scheduled
     * without a subscription, with live mode off, or with no weekday selected, and an earlier
     * alarm is cancelled first. A NullPointerException anywhere here also leaves it unscheduled,
     * without any message.
     */
    public static void createJob(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(context, 0,
                new Intent(Utility.IntentFilter.deepDetectiveScan(context)), 0));
        // Runs after the cancel above, so turning live mode off, or losing the subscription, only
        // removes the pending alarm.
        if (hasSubscription(context) && Settings.isDeepDetectiveLiveEnabled(context)) {
            try {
                LiveTime liveTime = getLiveTime(context);
                // A result of -1 means no weekday is selected; 0 to 7 is how many days from today
                // the alarm falls.
                int nextDay = liveTime.addDays();
                if (nextDay >= 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // Example: it is Wednesday 10:00 and only Tuesday at 03:00 is stored, so
                    // addDays gives 6 and the alarm is set for next Tuesday at 03:00:00.
                    calendar.add(Calendar.DAY_OF_WEEK, nextDay);
                    calendar.set(Calendar.HOUR_OF_DAY, liveTime.hourOfDay);
                    calendar.set(Calendar.MINUTE, liveTime.minute);
                    calendar.set(Calendar.SECOND, 0);

                    Intent intent = new Intent(Utility.IntentFilter.deepDetectiveScan(context));
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // From API 23, setAndAllowWhileIdle lets the alarm fire during Doze. Request
                    // code and intent are the same on every call, so a new alarm replaces the
                    // earlier one rather than adding a second.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, 0, intent, 0));
                    else
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, 0, intent, 0));
                }
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Gives the activity to code inside anonymous listeners, where this refers to the listener.
     */
    private Context getContext() {
        return this;
    }

    /**
     * If reading the saved schedule throws a NullPointerException, the default is 03:00 with only
     * Tuesday selected.
     */
    private static LiveTime getLiveTime(Context context) {
        try {
            return new TinyDB(context).getObject("deepdetective_live_time", LiveTime.class);
        } catch (NullPointerException e) {
            return new LiveTime(3, 0, false, true, false, false, false, false, false);
        }
    }

    /**
     * In 12-hour mode the hour is shown on the 12-hour clock: 15:05 becomes "03:05 PM", and both 0
     * and 12 show as "12".
     */
    private void setScheduleTime(TextView mTextView, int hourOfDay, int minute) {
        mTextView.setText(String.format(Locale.getDefault(), "%02d:%02d", (format24 ? hourOfDay : (hourOfDay + 11) % 12 + 1), minute) + (format24 ? "" : hourOfDay >= 12 ? " PM" : " AM"));
    }

    private void setupDeepDetectiveLive() {
        final Button monday = findViewById(R.id.monday);
        final Button tuesday = findViewById(R.id.tuesday);
        final Button wednesday = findViewById(R.id.wednesday);
        final Button thursday = findViewById(R.id.thursday);
        final Button friday = findViewById(R.id.friday);
        final Button saturday = findViewById(R.id.saturday);
        final Button sunday = findViewById(R.id.sunday);
        final Button updateSignatureButton = findViewById(R.id.mButtonUpdateSignature);
        final TextView mScheduledTime = findViewById(R.id.mTime);
        final TextView lastUpdateTime = findViewById(R.id.last_update);
        final TextView currentSignatureVersion = findViewById(R.id.signature);

        final LinearLayout deepDetectiveLiveArea = findViewById(R.id.ddLiveSettings);
        final RelativeLayout liveLayout = findViewById(R.id.dd_live);

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        switchDeepDetectiveLive = findViewById(R.id.mSwitchDDLive);
        // The switch starts checked only when both the subscription and the stored live setting
        // are present.
        switchDeepDetectiveLive.setChecked(hasSubscription && Settings.isDeepDetectiveLiveEnabled(this));
        currentSignatureVersion.setText(Database.getVersion(this));
        lastUpdateTime.setText(Utility.DateUtility.dateToString(this, Database.getLastCheck(this)));

        // Shows the new time, writes it into the shared schedule, then saves and reschedules.
        final TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                setScheduleTime(mScheduledTime, hourOfDay, minute);
                liveTimeObject.hourOfDay = hourOfDay;
                liveTimeObject.minute = minute;
                scheduleJob();
            }
        };

        updateSignatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), getString(R.string.scaning_for_updates), Toast.LENGTH_SHORT).show();
                // Both callbacks refresh the last-check label; only success also replaces the
                // version label.
                Cloud.loadEntries(getContext(), true, new Listener.CloudResponse() {
                    @Override
                    public void onError() {
                        lastUpdateTime.setText(Utility.DateUtility.dateToString(getContext(), Database.getLastCheck(getContext())));
                        Toast.makeText(getContext(), getString(R.string.error_signature), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String version, boolean foundUpdates) {
                        currentSignatureVersion.setText(version);
                        lastUpdateTime.setText(Utility.DateUtility.dateToString(getContext(), Database.getLastCheck(getContext())));

                        Toast.makeText(getContext(), getString(foundUpdates ? R.string.success_dd_live_signature_update : R.string.no_dd_live_signature_update), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // Loaded before any listener can run, since they all dereference liveTimeObject.
        liveTimeObject = getLiveTime(this);

        // Must be set before the first setScheduleTime call, because that method formats by this
        // flag.
        format24 = DateFormat.is24HourFormat(this);
        // setScheduleTime reduces the hour itself and needs the full hour to pick AM/PM
        setScheduleTime(mScheduledTime, liveTimeObject.hourOfDay, liveTimeObject.minute);
        // Selected days use the accent colour and the others the normal text colour; the click
        // handlers below keep the same rule.
        monday.setTextColor(Utility.getColorAttribute(this, liveTimeObject.mon ? R.attr.colorAccent : R.attr.textColor));
        tuesday.setTextColor(Utility.getColorAttribute(this, liveTimeObject.tue ? R.attr.colorAccent : R.attr.textColor));
        wednesday.setTextColor(Utility.getColorAttribute(this, liveTimeObject.wed ? R.attr.colorAccent : R.attr.textColor));
        thursday.setTextColor(Utility.getColorAttribute(this, liveTimeObject.thu ? R.attr.colorAccent : R.attr.textColor));
        friday.setTextColor(Utility.getColorAttribute(this, liveTimeObject.fri ? R.attr.colorAccent : R.attr.textColor));
        saturday.setTextColor(Utility.getColorAttribute(this, liveTimeObject.sat ? R.attr.colorAccent : R.attr.textColor));
        sunday.setTextColor(Utility.getColorAttribute(this, liveTimeObject.sun ? R.attr.colorAccent : R.attr.textColor));

        // Each day handler flips its flag, recolours its button and calls scheduleJob so the
        // change is saved and the alarm is recalculated.
        monday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveTimeObject.mon = !liveTimeObject.mon;
                monday.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.mon ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });
        tuesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveTimeObject.tue = !liveTimeObject.tue;
                tuesday.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.tue ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });
        wednesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveTimeObject.wed = !liveTimeObject.wed;
                wednesday.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.wed ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });
        thursday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveTimeObject.thu = !liveTimeObject.thu;
                thursday.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.thu ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });
        friday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveTimeObject.fri = !liveTimeObject.fri;
                friday.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.fri ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });
        saturday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveTimeObject.sat = !liveTimeObject.sat;
                saturday.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.sat ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });
        sunday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveTimeObject.sun = !liveTimeObject.sun;
                sunday.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.sun ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });

        // Switch and pro notice are mutually exclusive: subscribers see the switch, others see the
        // pro notice.
        deepDetectiveLiveArea.setVisibility(switchDeepDetectiveLive.isChecked() ? View.VISIBLE : View.GONE);
        switchDeepDetectiveLive.setVisibility(hasSubscription ? View.VISIBLE : View.GONE);
        findViewById(R.id.proDeepDetective).setVisibility(hasSubscription ? View.GONE : View.VISIBLE);

        // Clicking the whole row goes through performClick, so the switch toggles and the same
        // click handler below runs.
        liveLayout.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                               public void onClick(View v) {
                                                   switchDeepDetectiveLive.performClick();
                                               }
                                           }
        );
        // When onClick runs, isChecked already holds the new state of the switch.
        switchDeepDetectiveLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasSubscription) {
                    try {
                        // On activation while the stored version equals "dd-live-0", a cloud load
                        // starts first; any exception in this block is dropped so the setting is
                        // still saved.
                        if (switchDeepDetectiveLive.isChecked() && Database.getVersion(ActivityDeepDetective.this).equals("dd-live-0")) {
                            Toast.makeText(getContext(), getString(R.string.scaning_for_updates), Toast.LENGTH_SHORT).show();
                            Cloud.loadEntries(getContext(), false, true, false, new Listener.CloudResponse() {
                                @Override
                                public void onError() {
                                }

                                @Override
                                public void onSuccess(String version, boolean foundUpdates) {
                                    currentSignatureVersion.setText(version);
                                }
                            });
                        }
                    } catch (Exception e) {
                        //Ignored
                    }

                    // Saved before the schedule is rebuilt, since createJob decides through
                    // Settings whether live mode is on.
                    tinyDB.putBoolean("enable_deepdetective_live", switchDeepDetectiveLive.isChecked());
                    deepDetectiveLiveArea.setVisibility(switchDeepDetectiveLive.isChecked() ? View.VISIBLE : View.GONE);
                    // Tells local receivers to re-register for updates after the setting changed.
                    broadcastManager.sendBroadcast(new Intent(Utility.IntentFilter.registerUpdates(getContext())));

                    // Turning on saves the schedule and sets the alarm; turning off only calls
                    // createJob, which cancels the alarm and then schedules nothing while live
                    // mode reads as off.
                    if (switchDeepDetectiveLive.isChecked())
                        scheduleJob();
                    else
                        createJob(getContext());
                } else {
                    // Without a subscription the click only opens the purchase screen and saves
                    // nothing.
                    startActivity(new Intent(getContext(), ActivityInApp.class));
                }
            }
        });
        // The picker opens at the stored time; in dark mode a themed dialog style is used.
        mScheduledTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasSubscription) {
                    TimePickerDialog dialog;
                    if (!isDarkMode) {
                        dialog = new TimePickerDialog(getContext(), listener, liveTimeObject.hourOfDay, liveTimeObject.minute, format24);
                        dialog.show();
                    } else {
                        dialog = new TimePickerDialog(getContext(), R.style.AppTheme_Settings_TimePickerDialog, listener, liveTimeObject.hourOfDay, liveTimeObject.minute, format24);
                        dialog.show();
                    }
                }
            }
        });
    }

    private void setupDeepDetectiveStd() {
        TextView desc = findViewById(R.id.desc_dd_lite);
        final RelativeLayout stdLayout = findViewById(R.id.dd_std);
        switchDeepDetectiveStd = findViewById(R.id.switchDD);

        // The description is hidden for pro users.
        desc.setVisibility(hasPro ? View.GONE : View.VISIBLE);
        switchDeepDetectiveStd.setChecked(Settings.isDeepDetectiveStdEnabled(this));

        stdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDeepDetectiveStd.performClick();
            }
        });
        // Trace of enabling without permission: setChecked(false) calls this listener again with
        // false, which stores false, and then the permission dialog opens.
        switchDeepDetectiveStd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !Utility.AppPermission.hasUsageStats(getContext())) {
                    switchDeepDetectiveStd.setChecked(false);
                    askDDPermission();
                } else {
                    tinyDB.putBoolean("enable_deepdetective", isChecked);
                }
            }
        });
    }

    private void setupDescription() {
        TextView title = findViewById(R.id.title);
        TextView desc = findViewById(R.id.description);

        // The title is fixed text with a trademark sign, not a string resource.
        title.setText("Deep Detective\u2122");
        desc.setText(getString(R.string.dialog_deepDetectiveStd_desc));

        // The hint stays visible until it has been closed once; closing stores help_deepdetective
        // so it stays hidden later.
        findViewById(R.id.mHint).setVisibility(tinyDB.getBoolean("help_deepdetective", false) ? View.GONE : View.VISIBLE);
        findViewById(R.id.hintClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tinyDB.putBoolean("help_deepdetective", true);
                Utility.AnimUtility.collapse(findViewById(R.id.mHint));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deepdetective);

        Utility.ToolbarUtility.setup(this, "Deep Detective\u2122");
        Utility.ScrollHelper.setup(this, false);

        // Each view field has to be set here before onResume uses switchDeepDetectiveStd.
        setupDeepDetectiveStd();
        setupDeepDetectiveLive();
        setupDescription();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If permission was revoked outside the app, this unchecks the switch, and the listener
        // then stores false.
        if (!Utility.AppPermission.hasUsageStats(this)) {
            switchDeepDetectiveStd.setChecked(false);
        }

        if (askingDeepDetective) {
            askingDeepDetective = false;

            // When access was granted, checking the switch makes the listener store true;
            // otherwise the dialog is shown again.
            if (Utility.AppPermission.hasUsageStats(this)) {
                switchDeepDetectiveStd.setChecked(true);
                Toast.makeText(this, getString(R.string.deepDetectiveStd_permissionSet), Toast.LENGTH_LONG).show();
            } else {
                askDDPermission();
            }
        }
    }

    /**
     * The save must come before createJob, which reads the schedule back from storage, not from
     * liveTimeObject.
     */
    public void scheduleJob() {
        tinyDB.putObject("deepdetective_live_time", liveTimeObject);
        createJob(this);
    }

    /**
     * Plain schedule record saved and loaded whole through TinyDB under deepdetective_live_time.
     */
    private static class LiveTime {
        private int hourOfDay, minute;
        private boolean mon, tue, wed, thu, fri, sat, sun;

        private LiveTime(int hourOfDay, int minute, boolean mon, boolean tue, boolean wed, boolean thu, boolean fri,
                         boolean sat, boolean sun) {
            this.hourOfDay = hourOfDay;
            this.minute = minute;
            this.mon = mon;
            this.tue = tue;
            this.wed = wed;
            this.thu = thu;
            this.fri = fri;
            this.sat = sat;
            this.sun = sun;
        }

        private int addDays() {
            // Index 0 is Sunday, matching Calendar.DAY_OF_WEEK minus one, where Sunday is 1.
            List<Boolean> list = new ArrayList<>(Arrays.asList(sun, mon, tue, wed, thu, fri, sat));
            if (!list.contains(true))
                return -1;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            boolean isToday;
            // Today still counts only while the stored time lies strictly after the current hour
            // and minute; an equal minute moves on to a later day.
            if (hourOfDay > calendar.get(Calendar.HOUR_OF_DAY) || (hourOfDay == calendar.get(Calendar.HOUR_OF_DAY) && minute > calendar.get(Calendar.MINUTE)))
                isToday = true;
            else isToday = false;

            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

            // Rotates the list so index 0 is today and index i is i days ahead; on Wednesday
            // (index 3) the order becomes Wed, Thu, Fri, Sat, Sun, Mon, Tue.
            List<Boolean> temp = new ArrayList<>();
            for (int i = dayOfWeek; i < list.size(); i++)
                temp.add(list.get(i));
            for (int i = 0; i < dayOfWeek; i++)
                temp.add(list.get(i));
            list = temp;

            // Starts at 1 when today's time has already passed, so a passed time today is never
            // chosen.
            for (int i = (isToday ? 0 : 1); i < list.size(); i++) {
                if (list.get(i))
                    return i;
            }

            // Reached only when today is the one selected day and its time has passed, so the
            // alarm is set one week ahead.
            return 7;
        }
    }
}
