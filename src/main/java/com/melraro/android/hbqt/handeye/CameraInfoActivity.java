/*
 * Shows the PeerUnit passed in "key_camera", its details and the state kept in its extra Bundle,
 * and sends each user change to the camera through send. send runs a Request on the shared
 * TheApp.sMc channel in an AsyncTask, then passes the result code to a Done callback on the UI
 * thread. Most callbacks call showUnit, which redraws from mUnit.getExtra() and sets the unit as
 * the RESULT_OK result. The guard schedule makes a round trip: it is read, edited in
 * GuardTimerActivity, and written back with a SET when that screen returns RESULT_GUARD_TIMER.
 */
package com.melraro.android.hbqt.handeye;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSXMLHelper;
import com.melraro.common.DisplayFilter;

import org.w3c.dom.Element;

/**
 * Details of one camera, opened from the camera list with extra "key_camera": its data and the
 * state the list read (guard, NAT address, firmware, volume, combined stream), which the user can
 * change, the guard schedule (GuardTimerActivity), the firmware update and deleting the camera.
 * Returns RESULT_OK with the updated "key_camera", or RESULT_DELETED when the camera was deleted.
 */
public class CameraInfoActivity extends AppCompatActivity {
    /**
     * Extra key used both for the incoming unit and for the unit returned in the result.
     */
    public static final String KEY_CAMERA = "key_camera";
    public static final int RESULT_DELETED = 7;
    private static final int REQUEST_GUARD_TIMER = 1;
    /**
     * GuardTimerActivity must return exactly this code for its schedule to be sent. Any other
     * result, RESULT_OK included, is ignored.
     */
    private static final int RESULT_GUARD_TIMER = 10001;

    /**
     * Background requests change this unit's extra Bundle in place, and showUnit reads it, so the
     * unit returned to the caller carries the new state.
     */
    private PeerUnit mUnit;

    /** One request on the platform channel, run in the background; returns its error code. */
    private interface Request {
        int send(TSChannel mc) throws Exception;
    }

    /** Told on the UI thread when a request ends; a failure has been shown already. */
    private interface Done {
        /**
         * Runs for every result, failures included, so callbacks that redraw always redraw.
         */
        void done(int ret);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_info);
        mUnit = getIntent().getParcelableExtra(KEY_CAMERA);
        setTitle(mUnit.getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((SeekBar) findViewById(R.id.camera_info_volume)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The volume is sent only when the drag ends, so each gesture sends a single
                // request.
                onVolume(seekBar.getProgress());
            }
        });
        showUnit();
        // An online unit's state is read again here, as the camera list reads it.
        if (mUnit.isOnline()) {
            send(this, mc -> {
                // This request ignores mc and returns 0 once initPeerUnitEx returns. Only a
                // missing channel (3004) or an exception (-1) makes it fail.
                TheApp.initPeerUnitEx(getApplicationContext(), mUnit);
                return 0;
            }, ret -> showUnit());
        }
    }

    private void showUnit() {
        // Callbacks can arrive after the user has left the screen, so a finishing activity is not
        // redrawn.
        if (isFinishing()) {
            return;
        }
        // Keys the extra lacks fall back to defaults: an empty IP, port 0, false flags and volume
        // 0.
        Bundle ex = mUnit.getExtra();
        ((TextView) findViewById(R.id.camera_info_details)).setText(getString(R.string.camera_info_details,
                mUnit.getName(), mUnit.getPuid(), mUnit.getModel(), mUnit.getHardwareVersion(), mUnit.getSoftwareVersion(),
                ex.getString(TheApp.F_ST_NATExternalIP, ""), ex.getInt(TheApp.F_ST_NATExternalPort),
                getString(mUnit.isOnline() ? R.string.online : R.string.offline)));
        ((CheckBox) findViewById(R.id.camera_info_guard)).setChecked(ex.getBoolean(TheApp.F_ST_EnableGuard));
        findViewById(R.id.camera_info_guard_timer).setVisibility(ex.getBoolean(TheApp.F_ST_LinkageParam) ? View.VISIBLE : View.GONE);
        // The volume and combined-stream controls appear only when the extra holds their keys.
        findViewById(R.id.camera_info_volume_container).setVisibility(ex.containsKey(TheApp.F_OA_OutputVolume) ? View.VISIBLE : View.GONE);
        ((SeekBar) findViewById(R.id.camera_info_volume)).setProgress(ex.getInt(TheApp.F_OA_OutputVolume));
        CheckBox combined = findViewById(R.id.camera_info_combined);
        combined.setVisibility(ex.containsKey(TheApp.F_IV_EnableCombined) ? View.VISIBLE : View.GONE);
        combined.setChecked(ex.getBoolean(TheApp.F_IV_EnableCombined));

        boolean update = ex.getBoolean(TheApp.F_ST_NewFirmwareValid);
        String version = ex.getString(TheApp.NEW_FIRMWARE_NEW_VERSION);
        ((TextView) findViewById(R.id.camera_info_firmware)).setText(update
                ? getString(R.string.new_firmware_x, version) : getString(R.string.firmware_up_to_date));
        findViewById(R.id.camera_info_update).setVisibility(update ? View.VISIBLE : View.GONE);
        // The "update-info" preference key joins PUID and version with "-", so a later, different
        // version is marked again.
        if (update) {
            // Seen here, so the list stops marking this version (MyCameraFragment reads "update-info").
            getSharedPreferences("update-info", MODE_PRIVATE).edit()
                    .putBoolean(String.format("%s-%s", mUnit.getPuid(), version), false).apply();
        }
        // This is set again on each redraw, so the caller gets the latest unit whenever the screen
        // closes, unless a deletion has replaced the result.
        setResult(RESULT_OK, new Intent().putExtra(KEY_CAMERA, mUnit));
    }

    /**
     * Static and given an Activity, so doUpdate can use it from other screens. The thread-pool
     * executor lets requests run side by side rather than one after another.
     */
    private static void send(final Activity a, final Request request, final Done done) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                TSChannel mc = TheApp.sMc;
                if (mc == null) {
                    // Without a channel nothing is sent, and 3004 is shown like any other error
                    // code.
                    return 3004;
                }
                try {
                    return request.send(mc);
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer ret) {
                if (ret != 0) {
                    Toast.makeText(a, DisplayFilter.translate(a, ret), Toast.LENGTH_SHORT).show();
                }
                done.done(ret);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Sends one SET to the unit with the given Param attributes. */
    private static int set(TSChannel mc, PeerUnit unit, String optId, String resType, Object... attrs) throws Exception {
        // The SET targets this unit's resource of type resType at index 0. attrs alternate names
        // and values, such as "Weekday", "1111100".
        Element cmd = MCHelper.generateCommonSETRoot(mc, optId, new MCHelper.ResInfo(unit.getPuid(), resType, 0));
        Element[] arr = {TSXMLHelper.createElement(cmd, "Param", attrs)};
        return MCHelper.requestCommonResp(arr, (byte) -55, unit.getPuid(), null, mc);
    }

    public void onGuard(View view) {
        // The box has already toggled when its click handler runs, so its checked state is the
        // wanted state. showUnit then redraws the box from the extra.
        final boolean guarded = ((CheckBox) view).isChecked();
        send(this, mc -> TheApp.setIsGuarded(mUnit, guarded), ret -> showUnit());
    }

    private void onVolume(final int volume) {
        send(this, mc -> {
            int ret = MCHelper.setPUConfig(mc, volume, TheApp.F_OA_OutputVolume, new MCHelper.ResInfo(mUnit.getPuid(), "OA", 0));
            // The extra changes only after the camera accepts, so a failed request redraws the old
            // volume.
            if (ret == 0) {
                mUnit.getExtra().putInt(TheApp.F_OA_OutputVolume, volume);
            }
            return ret;
        }, ret -> showUnit());
    }

    public void onCombined(View view) {
        final boolean combine = ((CheckBox) view).isChecked();
        send(this, mc -> {
            int ret = TheApp.useCombineStream(this, mUnit.getPuid(), combine);
            // As with volume, a refused change redraws the checkbox in its old state.
            if (ret == 0) {
                mUnit.getExtra().putBoolean(TheApp.F_IV_EnableCombined, combine);
            }
            return ret;
        }, ret -> showUnit());
    }

    /** Reads the unit's guard schedule and opens it in GuardTimerActivity. */
    public void onGuardTimer(View view) {
        // The intent is filled in the background and started on the UI thread only when the read
        // returned 0.
        final Intent intent = new Intent(this, GuardTimerActivity.class);
        send(this, mc -> {
            Element[] arr = {MCHelper.generateCommonGETRoot(mc, TheApp.F_ST_LinkageParam, new MCHelper.ResInfo(mUnit.getPuid(), "ST", 0))};
            int ret = MCHelper.requestCommonResp(arr, (byte) -55, mUnit.getPuid(), null, mc);
            if (ret == 0) {
                // Weekday holds one digit per day, so "1111100" becomes {1,1,1,1,1,0,0}. A string
                // shorter than seven characters throws and is reported as -1.
                String days = arr[0].getAttribute(GuardTimerActivity.Weekday);
                int[] weekday = new int[7];
                for (int i = 0; i < weekday.length; i++) {
                    weekday[i] = days.charAt(i) - '0';
                }
                // Both clocks must parse as integers. NextDay is true only for the exact text "1".
                intent.putExtra(GuardTimerActivity.EnableClock, Integer.parseInt(arr[0].getAttribute(GuardTimerActivity.EnableClock)))
                        .putExtra(GuardTimerActivity.DisableClock, Integer.parseInt(arr[0].getAttribute(GuardTimerActivity.DisableClock)))
                        .putExtra(GuardTimerActivity.Weekday, weekday)
                        .putExtra(GuardTimerActivity.NextDay, "1".equals(arr[0].getAttribute(GuardTimerActivity.NextDay)));
            }
            return ret;
        }, ret -> {
            if (ret == 0) {
                startActivityForResult(intent, REQUEST_GUARD_TIMER);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GUARD_TIMER && resultCode == RESULT_GUARD_TIMER) {
            // The days are joined back into the digit string that onGuardTimer parsed:
            // {1,0,1,0,1,0,1} gives "1010101".
            StringBuilder days = new StringBuilder();
            for (int day : data.getIntArrayExtra(GuardTimerActivity.Weekday)) {
                days.append(day);
            }
            // NextDay goes out as 1 or 0, and a missing clock extra is sent as 0.
            send(this, mc -> set(mc, mUnit, TheApp.F_ST_LinkageParam, "ST",
                    GuardTimerActivity.EnableClock, data.getIntExtra(GuardTimerActivity.EnableClock, 0),
                    GuardTimerActivity.DisableClock, data.getIntExtra(GuardTimerActivity.DisableClock, 0),
                    GuardTimerActivity.Weekday, days,
                    GuardTimerActivity.NextDay, data.getBooleanExtra(GuardTimerActivity.NextDay, false) ? 1 : 0), ret -> {
                if (ret == 0) {
                    // Only success gets its own toast here; send has already shown any failure.
                    Toast.makeText(this, R.string.guard_timer_sent, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void onUpdate(View view) {
        // showUnit runs whether or not the update succeeded, so the screen shows either the
        // refreshed state or the old one.
        doUpdate(this, mUnit, this::showUnit);
    }

    /**
     * Asks, then has the camera update its firmware to the new version it reported; the unit's
     * version and firmware state are read again before onDone runs.
     */
    public static void doUpdate(final Activity a, final PeerUnit unit, final Runnable onDone) {
        final String version = unit.getExtra().getString(TheApp.NEW_FIRMWARE_NEW_VERSION);
        new AlertDialog.Builder(a)
                .setTitle(unit.getName())
                .setMessage(a.getString(R.string.update_firmware_to_x, version))
                .setPositiveButton(R.string.ok, (dialog, which) -> send(a, mc -> {
                    Element cmd = MCHelper.generateCommonCTLRoot(mc, "C_ST_UpdateFirmware", new MCHelper.ResInfo(unit.getPuid(), "ST", 0));
                    TSXMLHelper.addAttrs(cmd, "Version", version);
                    int ret = MCHelper.requestCommonResp(new Element[]{cmd}, (byte) -55, unit.getPuid(), null, mc);
                    if (ret == 0) {
                        // On success the local unit takes the new version and is marked
                        // EXTRA_REFRESHING before its state is read again, all on the background
                        // thread.
                        unit.setSoftwareVersion(version);
                        unit.getExtra().putBoolean(TheApp.EXTRA_REFRESHING, true);
                        TheApp.initPeerUnitEx(a.getApplicationContext(), unit);
                    }
                    return ret;
                }, ret -> {
                    if (ret == 0) {
                        Toast.makeText(a, R.string.firmware_updated, Toast.LENGTH_SHORT).show();
                    }
                    // onDone runs for every outcome once the dialog is confirmed. Cancelling the
                    // dialog runs nothing.
                    onDone.run();
                }))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void onDelete(View view) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_camera_x, mUnit.getName()))
                .setPositiveButton(R.string.delete, (dialog, which) -> send(this, mc -> {
                    // Deletion is a custom "C_CAS_DeletePU" request carrying only the PUID, not a
                    // SET to the unit.
                    Element root = MCHelper.generateCustomRoot("C", "C_CAS_DeletePU");
                    TSXMLHelper.createText(TSXMLHelper.createElement(root, "PUID"), mUnit.getPuid());
                    return MCHelper.requestCustomResp(new Element[]{root}, "C_CAS_DeletePU", mc);
                }, ret -> {
                    if (ret == 0) {
                        // RESULT_DELETED replaces the RESULT_OK that showUnit set, so the caller
                        // gets no unit back.
                        setResult(RESULT_DELETED);
                        finish();
                    }
                }))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen and returns whatever result was set last.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
