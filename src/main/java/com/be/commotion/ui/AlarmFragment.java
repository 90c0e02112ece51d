/*
 * Shows and edits one daily alarm kept in Settings as a set flag plus a time in milliseconds. The
 * toggle either clears the flag or builds a time from the picker and stores both. updateAlarmText
 * then renders the set or unset state and, while set, reposts itself on the countdown view to
 * refresh the remaining time. onCreateView loads the stored time before the first render, because
 * updateAlarmText reads the alarmTime field.
 */
package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.be.commotion.R;
import com.be.commotion.util.CommotionFragment;
import com.be.commotion.util.FastJodaDateTimeZoneProvider;
import com.be.commotion.util.Settings;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;

/**
 * A fragment to display and manage the settings for the alarm.
 */
public class AlarmFragment extends CommotionFragment {
    Button btnAlarmToggle;
    TextView tvAlarmText;
    TextView tvAlarmCounter;
    TimePicker timePicker;
    /**
     * Read by updateAlarmText, so it must be assigned before that runs.
     */
    DateTime alarmTime;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    

    public AlarmFragment() {
    }

    /**
     * Lint flags non-default fragment constructors because the platform recreates fragments
     * through the no-argument one.
     */
    @SuppressLint("ValidFragment")
	public AlarmFragment(int titleIcon, String titleText) {
        super(titleIcon, titleText);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any DateTime is built in this fragment.
        FastJodaDateTimeZoneProvider.setProvider();
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_alarm, container, false);

        tvAlarmText = (TextView) v.findViewById(R.id.tvAlarm);
        tvAlarmCounter = (TextView) v.findViewById(R.id.tvAlarmCountDown);
        btnAlarmToggle = (Button) v.findViewById(R.id.btnAlarmToggle);

        btnAlarmToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Settings.getIsAlarmSet(getActivity())) {
                    // Alarm is on
                    cancelAlarm();
                } else {
                    // Alarm is off
                    Settings.setIsAlarmSet(getActivity(), true);

                    // Set the alarm by combining the time today at midnight with the times provided
                    alarmTime = new DateTime().toDateMidnight().toDateTime();
                    // Example: picker 07:30 at 22:00 gives today 07:30, which is before now, so a
                    // day is added and the alarm lands at 07:30 tomorrow.
                    alarmTime = alarmTime.plusHours(timePicker.getCurrentHour());
                    alarmTime = alarmTime.plusMinutes(timePicker.getCurrentMinute());

                    // If the time set is before the current time then the user
                    // likely means set the alarm for tomorrow
                    if (alarmTime.isBeforeNow())
                        alarmTime = alarmTime.plusDays(1);

                    // Persist the time to the settings
                    Settings.setAlarmTime(getActivity(), alarmTime.getMillis());

                    updateAlarmText();
                }
            }
        });

        timePicker = (TimePicker) v.findViewById(R.id.tpAlarmTimePicker);
        // Fetch the current preference
        alarmTime = new DateTime(Settings.getAlarmTime(getActivity()));
        // A stored time that has already passed turns the flag off before the first render.
        if (alarmTime.isBeforeNow())
            cancelAlarm();

        // The picker shows the stored hour and minute whether or not the alarm is set.
        updatePicker(alarmTime);

        updateAlarmText();

        return v;
    }

    private void updateAlarmText() {
        if (getActivity() != null) {
            if (Settings.getIsAlarmSet(getActivity())) {
                tvAlarmText.setText(R.string.alarm_set);
                btnAlarmToggle.setText(R.string.title_button_cancel_alarm);

                tvAlarmCounter.setVisibility(View.VISIBLE);
                timePicker.setVisibility(View.GONE);
                // Update the counter
                Duration duration = new Duration(new DateTime().getMillis(), alarmTime.getMillis());
                Period period = duration.toPeriod();
                String alarmCountText;
                // The format starts at the largest unit that is at least 1: 2 h 5 m gives "2
                // hours, 5 minutes", 0 h 40 m gives "40 minutes", under a minute gives seconds. A
                // unit gets "s" only above 1, so 1 gives "1 hour".
                if (period.getHours() >= 1) {
                    alarmCountText = "{hours} hour{hplural}, {minutes} minute{mplural}";

                } else if (period.getMinutes() >= 1) {
                    alarmCountText = "{minutes} minute{mplural}";
                } else {
                    alarmCountText = "{seconds} second{splural}";
                }
                // A negative seconds field cancels the alarm instead of showing a count.
                if (period.getSeconds() < 0) {
                    cancelAlarm();
                } else {
                    alarmCountText = alarmCountText.replace(
                            "{hours}", String.valueOf(period.getHours())).replace(
                            "{hplural}", period.getHours() > 1 ? "s" : "").replace(
                            "{minutes}", String.valueOf(period.getMinutes())).replace(
                            "{mplural}", period.getMinutes() > 1 ? "s" : "").replace(
                            "{seconds}", String.valueOf(period.getSeconds())).replace(
                            "{splural}", period.getSeconds() > 1 ? "s" : "");
                    tvAlarmCounter.setText(alarmCountText);

                    // The delay is 1000 ms unless minutes are positive, when it becomes the
                    // seconds part in ms; for example, 5 minutes 20 seconds waits 20 000 ms.
                    long timerInterval = 1000;
                    if (period.getMinutes() < 0) {
                        timerInterval = 1000;
                    } else if (period.getMinutes() > 0) {
                        timerInterval = period.getSeconds() * 1000;
                    }
                    // Each run calls this method again, which schedules the next run. The loop
                    // stops once the alarm is not set or the fragment has no activity.
                    tvAlarmCounter.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            updateAlarmText();
                        }
                    }, timerInterval);
                }
            } else {
                tvAlarmText.setText(R.string.alarm_not_set);
                btnAlarmToggle.setText(R.string.title_button_set_alarm);

                timePicker.setVisibility(View.VISIBLE);
                tvAlarmCounter.setVisibility(View.GONE);
            }
        }
    }

    private void updatePicker(DateTime currentDate) {
        // Only hour and minute are copied, and the date part is dropped.
        timePicker.setCurrentHour(currentDate.getHourOfDay());
        timePicker.setCurrentMinute(currentDate.getMinuteOfHour());

    }

    /**
     * Clearing the flag and re-rendering brings the picker back and ends the refresh loop.
     */
    private void cancelAlarm() {

        // Turn the setting off
        Settings.setIsAlarmSet(getActivity(), false);

        updateAlarmText();

    }
}
