/*
 * Edits a daily enable/disable time window and a seven-day selection that the caller passes in
 * through the EnableClock, DisableClock, Weekday and NextDay extras, and hands the edits back as a
 * result. Times are held as seconds since midnight. The time-picker callbacks and the checkbox
 * listener update the fields and call invalidateOptionsMenu. That reruns onCreateOptionsMenu, so
 * the save item appears only while edited() finds a difference from the values captured in
 * onCreate. Saving returns all four values with result code 10001, and the home button finishes
 * without a result.
 */
package com.melraro.android.hbqt.handeye;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

public class GuardTimerActivity extends AppCompatActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {

	public static final String EnableClock = "EnableClock";
	public static final String DisableClock = "DisableClock";
	public static final String Weekday = "Weekday";
	public static final String NextDay = "NextDay";
	/**
	 * One slot per checkbox, 1 for checked and 0 for unchecked; onCreate replaces this array with
	 * the one from the intent.
	 */
	private int[] mWeekdayArray = {0,0,0,0,0,0,0,};
	/**
	 * True when the disable time is earlier than the enable time, so the window ends on the
	 * following day. It picks between the two label strings.
	 */
	private boolean bNextDay = false;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Finds the changed box by comparing its view ID with each of the seven fields, then
		// writes the matching slot.
		if (buttonView.getId() == mWeekday0.getId()) {
			mWeekdayArray[0] = (isChecked?1:0);
		}else
			if (buttonView.getId() == mWeekday1.getId()) {
			mWeekdayArray[1] = (isChecked?1:0);
		}else
			if (buttonView.getId() == mWeekday2.getId()) {
				mWeekdayArray[2] = (isChecked?1:0);
			}else
				if (buttonView.getId() ==  mWeekday3.getId()) {
					mWeekdayArray[3] = (isChecked?1:0);
				}else
					if (buttonView.getId() == mWeekday4.getId()) {
						mWeekdayArray[4] = (isChecked?1:0);
					}else
						if (buttonView.getId() ==  mWeekday5.getId()) {
							mWeekdayArray[5] = (isChecked?1:0);
						}else
							if (buttonView.getId() ==  mWeekday6.getId()) {
								mWeekdayArray[6] = (isChecked?1:0);
							}

		// Rebuilds the menu so the save action appears or disappears as the weekday state changes.
		invalidateOptionsMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guardtimer2);
		// Keeps copies of the starting times so edited() can compare later changes against them.
		mOriginalEnableClockTime = mEnableClockTime = getIntent().getIntExtra(EnableClock, 0);
		mOriginalDisableClockTime = mDisableClockTime = getIntent().getIntExtra(DisableClock, 0);
		this.mWeekdayArray = getIntent().getIntArrayExtra(Weekday);
		bNextDay = getIntent().getBooleanExtra(NextDay,false);
	// Copies the incoming weekday values into the original array; the incoming array must have no
	// more than seven entries, the length of mOriginalWeekdayArray.
	for(int i=0;i<mWeekdayArray.length;i++)
	{
		mOriginalWeekdayArray[i]=mWeekdayArray[i];
	}
		mEnableClock = (TextView) findViewById(R.id.enableclock_time);
		mDisableClock = (TextView) findViewById(R.id.disableclock_time);
		mDisableTimeText=(TextView) findViewById(R.id.disable_time_text);
		mWeekday0 = (CheckBox) findViewById(R.id.weekday0);
		mWeekday1 = (CheckBox) findViewById(R.id.weekday1);
		mWeekday2 = (CheckBox) findViewById(R.id.weekday2);
		mWeekday3 = (CheckBox) findViewById(R.id.weekday3);
		mWeekday4 = (CheckBox) findViewById(R.id.weekday4);
		mWeekday5 = (CheckBox) findViewById(R.id.weekday5);
		mWeekday6 = (CheckBox) findViewById(R.id.weekday6);

		mWeekday0.setOnCheckedChangeListener(this);
		mWeekday1.setOnCheckedChangeListener(this);
		mWeekday2.setOnCheckedChangeListener(this);
		mWeekday3.setOnCheckedChangeListener(this);
		mWeekday4.setOnCheckedChangeListener(this);
		mWeekday5.setOnCheckedChangeListener(this);
		mWeekday6.setOnCheckedChangeListener(this);
		// initData needs the views found above. Its setChecked calls fire onCheckedChanged, which
		// writes the same values back and refreshes the menu.
		initData();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}

	private void initData() {
		int hour, minute;
		String time;

		// Seconds are capped at 86400. For example, 30600 gives hour 30600/3600 = 8 and minute
		// 30600%3600/60 = 30, shown as "08:30".
		mEnableClockTime = Math.min(mEnableClockTime,60*60*24);
		hour = mEnableClockTime / 60 / 60;
		minute = mEnableClockTime % 3600 / 60;
		time = String.format("%02d:%02d", hour, minute);
		mEnableClock.setText(time);

		mDisableClockTime = Math.min(mDisableClockTime,60*60*24);
		hour = mDisableClockTime / 60 / 60;
		minute = mDisableClockTime % 3600 / 60;
		time = String.format("%02d:%02d", hour, minute);
		mDisableClock.setText(time);

		// Box i is checked only when slot i equals 1; any other value leaves it unchecked.
		if (null != mWeekdayArray) {
			mWeekday0.setChecked(mWeekdayArray[0] == 1);
			mWeekday1.setChecked(mWeekdayArray[1] == 1);
			mWeekday2.setChecked(mWeekdayArray[2] == 1);
			mWeekday3.setChecked(mWeekdayArray[3] == 1);
			mWeekday4.setChecked(mWeekdayArray[4] == 1);
			mWeekday5.setChecked(mWeekdayArray[5] == 1);
			mWeekday6.setChecked(mWeekdayArray[6] == 1);
		}

		if (bNextDay)
			mDisableTimeText.setText(R.string.Time_machine2);
		else mDisableTimeText.setText(R.string.Time_machine);

	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Returns true at the first changed weekday slot, then checks the two times. bNextDay is not
	 * compared, since the time callbacks derive it.
	 */
	private boolean edited() {
		for(int i=0; i<mWeekdayArray.length; i++) {
			if(mWeekdayArray[i] != mOriginalWeekdayArray[i]) {
				return true;
			}
		}
		if(mEnableClockTime != mOriginalEnableClockTime) {
			return true;
		}
		if(mDisableClockTime !=mOriginalDisableClockTime) {
			return true;
		}
		return false;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no edits the menu stays empty, which hides the save action; returning true still
		// displays the menu.
		if (edited()) {
			getMenuInflater().inflate(R.menu.menu_save, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.action_save) {
			Intent i  = new Intent();
			i.putExtra(EnableClock,mEnableClockTime);
			i.putExtra(DisableClock,mDisableClockTime);
			i.putExtra(Weekday,mWeekdayArray);
			i.putExtra(NextDay,bNextDay);
			// Uses result code 10001 instead of RESULT_OK, so the caller must check for this
			// value.
			setResult(10001,i);
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	public void onDisableClock(View view) {
		final TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				String time;
				time = String.format("%02d:%02d", hour, minute);
				// Stores the picked time as seconds since midnight; for example, 22:15 becomes
				// 22*3600 + 15*60 = 80100.
				mDisableClockTime = hour*60*60 + minute*60;
				mDisableClock.setText(time);
				// Recomputes the next-day flag. With enable at 80100 (22:15) and disable at 21600
				// (06:00), disable is smaller, so the window crosses midnight.
				if (mDisableClockTime < mEnableClockTime)
				{
					bNextDay = true;
				}
				else bNextDay = false;

				if (bNextDay){
					mDisableTimeText.setText(R.string.Time_machine2);
				}
				else mDisableTimeText.setText(R.string.Time_machine);

				invalidateOptionsMenu();
			}
		}, mDisableClockTime/60/60, mDisableClockTime%3600/60, true);
		tpd.setTitle(getString(R.string.Time_machine));
		tpd.show();
	}

	public void onEnableClock(View view) {
		final TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				String time;
				time = String.format("%02d:%02d", hour, minute);
				mEnableClockTime = hour*60*60 + minute*60;
				mEnableClock.setText(time);
				// Applies the same next-day rule as the disable picker, because moving either end
				// can change which one is earlier.
				if (mDisableClockTime < mEnableClockTime)
				{
					bNextDay = true;
				}
				else bNextDay = false;

				if (bNextDay){
					mDisableTimeText.setText(R.string.Time_machine2);
				}
				else mDisableTimeText.setText(R.string.Time_machine);

				invalidateOptionsMenu();
			}
		}, mEnableClockTime/60/60, mEnableClockTime%3600/60, true);
		tpd.setTitle(getString(R.string.Their_time));
		tpd.show();
	}

	private TextView mEnableClock;
	private TextView mDisableClock;

	/**
	 * Values from the launching intent, kept for edited().
	 */
	private int mOriginalEnableClockTime;
	private int mOriginalDisableClockTime;
	private int[] mOriginalWeekdayArray = {0,0,0,0,0,0,0,};

	/**
	 * Current values in seconds since midnight, changed by the pickers.
	 */
	private int mEnableClockTime;
	private int mDisableClockTime;
	private String mWeekday;

	private CheckBox mWeekday0;
	private CheckBox mWeekday1;
	private CheckBox mWeekday2;
	private CheckBox mWeekday3;
	private CheckBox mWeekday4;
	private CheckBox mWeekday5;
	private CheckBox mWeekday6;
	
	private TextView mDisableTimeText;

}
