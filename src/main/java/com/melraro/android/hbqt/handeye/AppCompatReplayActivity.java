package com.melraro.android.hbqt.handeye;

import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.client.StoredFileInfo;
import com.melraro.common.DisplayFilter;
import com.melraro.va.StreamParam;
import com.melraro.va.TSTextureView;
import com.melraro.va.VAHelper;
import com.melraro.va.app.FileRecordDate;

import org.xml.sax.SAXException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Playback of the recordings a unit keeps: lists the days that hold recordings and the files of
 * the chosen day, newest first, and plays the chosen file on a TSTextureView with its time,
 * progress, pause and speed. Started with the unit's input video as "extra-res-info" (a ResInfo).
 * The subclass gives the channel and makes the two queries, which run in mQueryAsycTask.
 */
public abstract class AppCompatReplayActivity extends AppCompatActivity {
    /** The taskID of onQueryRemoteFileDone. */
    protected static final int TASK_QUERY_DATE = 0, TASK_QUERY_FILE = 1;
    /** The end of a file (nextStep) and the answer of a private unit. */
    private static final int E_END_OF_FILE = 4003, E_NO_PERMISSION = 1014;
    /**
     * Cycled in this order by onNextSpeed, starting at "1". Each entry is parsed as a float rate.
     */
    private static final String[] SPEEDS = {"1", "2", "4", "0.5"};

    protected MCHelper.ResInfo mResInfo;
    protected AsyncTask mQueryAsycTask;
    private TSTextureView mRender;
    private Spinner mDateSpinner;
    private ListView mFileList;
    private ArrayAdapter<FileRecordDate> mDates;
    private ArrayAdapter<StoredFileInfo> mFiles;
    private TextView mTime;
    private ProgressBar mProgress;
    private ImageButton mPause;
    private Button mSpeed;
    private int mSpeedIdx;
    private boolean mPaused;
    private StoredFileInfo mFile;
    /**
     * Written on the UI thread and read in rend's loop on the REPLAY thread. A session stops once
     * this no longer names its own thread.
     */
    private volatile Thread mRendThread;
    /**
     * Guarded by this. It is non-null only while a session runs, so pause and speed taps reach
     * just that session.
     */
    private VAHelper.VABundle mBundle;

    /** Held here because TSTextureView keeps its listeners weakly. */
    private final TextureView.SurfaceTextureListener mSurfaceListener = new TSTextureView.SurfaceTextureListenerAdapter() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // A file picked before the surface existed starts now, since doRend returned early
            // without a surface.
            if (mFile != null) {
                doRend();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replay);
        // Required extra; onCreate fails on the next line without it.
        mResInfo = getIntent().getParcelableExtra("extra-res-info");
        PeerUnit unit = TheApp.findById(mResInfo.getPuid());
        if (unit != null) {
            setTitle(unit.getName());
        }
        mRender = findViewById(R.id.replay_render);
        mRender.setSurfaceTextureListener(mSurfaceListener);
        mTime = findViewById(R.id.replay_time);
        mProgress = findViewById(R.id.replay_progress);
        mPause = findViewById(R.id.replay_pause);
        mPause.setOnClickListener(v -> onPauseOrResume());
        mSpeed = findViewById(R.id.replay_speed);
        mSpeed.setText(getString(R.string.replay_speed_x, SPEEDS[0]));
        mSpeed.setOnClickListener(v -> onNextSpeed());

        mDateSpinner = findViewById(R.id.replay_dates);
        // Holds the days newest first. Filling it makes the spinner select position 0, which
        // queries that day's files.
        mDateSpinner.setAdapter(mDates = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item));
        mDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                query(mDates.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mFileList = findViewById(R.id.replay_files);
        mFileList.setAdapter(mFiles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1));
        mFileList.setOnItemClickListener((parent, view, position, id) -> {
            mFile = mFiles.getItem(position);
            doRend();
        });
        // Loads the days first; the file query follows from the spinner selection.
        query(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (mQueryAsycTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so the lists stay as they are.
            mQueryAsycTask.cancel(true);
        }
        // Blocks until the REPLAY thread has stopped its session.
        doStopRend();
        super.onDestroy();
    }

    /** Lists the recording days into dates; returns 0 or an error code. Runs off the UI thread. */
    protected abstract int onBackgroundQueryFileDate(MCHelper.ResInfo resInfo, ArrayList<FileRecordDate> dates)
            throws InterruptedException, ParserConfigurationException, SAXException, IOException;

    /** Lists the files that overlap start..end (UTC seconds) into files. Runs off the UI thread. */
    protected abstract int onBackgroundQuery(MCHelper.ResInfo resInfo, long startTime, long endTime, boolean ascension,
                                             List<StoredFileInfo> files)
            throws InterruptedException, ParserConfigurationException, SAXException, IOException;

    protected abstract TSChannel getChannel();

    protected boolean debugMode() {
        return false;
    }

    /** Sets the session's parameters before it starts; a result other than 0 ends it. Runs off the UI thread. */
    protected int onBundleCreated(VAHelper.VABundle bundle, StreamParam param, StoredFileInfo file) {
        VAHelper.setBundleParams(bundle, param);
        return 0;
    }

    /** A query has put its result into the lists; the spinner then picks the newest day, whose files are queried. */
    protected void onQueryRemoteFileDone(int err, int taskID) {
        if (err != 0) {
            onError(err);
        } else if (taskID == TASK_QUERY_FILE || mDates.isEmpty()) {
            mFileList.setEmptyView(findViewById(R.id.replay_empty));
        }
    }

    /** Queries the recording days (day null) or the files of a day, in place of a query still running. */
    private void query(final FileRecordDate day) {
        // The replaced task never reaches onPostExecute, so a late result cannot overwrite a newer
        // one.
        if (mQueryAsycTask != null) {
            mQueryAsycTask.cancel(true);
        }
        // Fresh lists for each query, filled off the UI thread and handed to the adapters only in
        // onPostExecute.
        final ArrayList<FileRecordDate> dates = new ArrayList<>();
        final ArrayList<StoredFileInfo> files = new ArrayList<>();
        // HistoryVideoActivity hands this on as queryInStorager's withEvent, so the recordings an
        // event started are listed too; both lists are sorted newest first below.
        final boolean ascension = true;
        mQueryAsycTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    if (day == null) {
                        int err = onBackgroundQueryFileDate(mResInfo, dates);
                        // Sorted by mDate descending, so position 0 is the newest day.
                        Collections.sort(dates, (a, b) -> Long.compare(b.mDate, a.mDate));
                        return err;
                    }
                    Calendar end = day.getCalendar();
                    // The end is the start plus one calendar day. Both ends are then converted to
                    // UTC seconds.
                    end.add(Calendar.DAY_OF_MONTH, 1);
                    int err = onBackgroundQuery(mResInfo, day.getCalendar().getTimeInMillis() / 1000,
                            end.getTimeInMillis() / 1000, ascension, files);
                    // Newest file first, by begin time.
                    Collections.sort(files, (a, b) -> Long.compare(b.mBeginUTCSecond, a.mBeginUTCSecond));
                    return err;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception becomes -1, which onQueryRemoteFileDone passes to onError.
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer err) {
                // Cleared first, so a query started from onQueryRemoteFileDone does not cancel
                // this finished task.
                mQueryAsycTask = null;
                if (day == null) {
                    mDates.clear();
                    mDates.addAll(dates);
                } else {
                    mFiles.clear();
                    mFiles.addAll(files);
                }
                onQueryRemoteFileDone(err, day == null ? TASK_QUERY_DATE : TASK_QUERY_FILE);
            }
        }.execute();
    }

    /** Plays the chosen file from its start, in place of what plays now, once the view has a surface. */
    protected void doRend() {
        // Stops and joins the running session first, so two sessions never render to the view at
        // once.
        doStopRend();
        // Without a surface this does nothing; onSurfaceTextureAvailable calls again later.
        if (mFile == null || mRender.getSurface() == null) {
            return;
        }
        // Captured, so picking another file later does not change this session.
        final StoredFileInfo file = mFile;
        mPaused = false;
        mPause.setImageResource(android.R.drawable.ic_media_pause);
        // The bar counts seconds into the file, from 0 to lengthInSecond().
        mProgress.setMax(file.lengthInSecond());
        mProgress.setProgress(0);
        mRendThread = new Thread("REPLAY") {
            @Override
            public void run() {
                rend(file);
            }
        };
        mRendThread.start();
    }

    private void doStopRend() {
        Thread thread = mRendThread;
        // Cleared before the interrupt, so the stopping rend sees it is no longer current and
        // reports nothing.
        mRendThread = null;
        if (thread != null) {
            thread.interrupt();
            try {
                // Runs on the UI thread and waits until rend's finally has stopped the bundle.
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** The session of one file on the REPLAY thread, until its end, an error or doStopRend. */
    private void rend(final StoredFileInfo file) {
        int result;
        VAHelper.VABundle bundle = null;
        try {
            StreamParam param = new StreamParam();
            bundle = VAHelper.start(this, mRender, file, getChannel(), param);
            // Uses the current speed index, so a chosen speed carries over to the next file.
            VAHelper.setSpeed(bundle, Float.parseFloat(SPEEDS[mSpeedIdx]));
            final VAHelper.VABundle session = bundle;
            VAHelper.setOnProgressChangedListener(bundle, (start, progress, length, end) -> runOnUiThread(() -> {
                // progress is in UTC seconds and is made relative to the file. For example, begin
                // 1000 and progress 1090 give 90.
                mProgress.setProgress((int) (progress - file.mBeginUTCSecond));
                // %tT of milliseconds gives HH:MM:SS in the default time zone.
                mTime.setText(String.format("%tT", progress * 1000)
                        + (debugMode() ? String.format(" %dKB", VAHelper.getReceivedBytes(session)) : ""));
            }));
            synchronized (this) {
                // Published under the same lock as onPauseOrResume and onNextSpeed.
                mBundle = bundle;
            }
            result = onBundleCreated(bundle, param, file);
            // Codes 0 and 4001 continue, with a 10 ms wait before a step after 4001. Any other
            // code, or being replaced by doStopRend, ends the session.
            while ((result == 0 || result == 4001) && mRendThread == Thread.currentThread()) {
                if (result == 4001) {
                    Thread.sleep(10);
                }
                result = VAHelper.nextStep(bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        } finally {
            synchronized (this) {
                mBundle = null;
            }
            // A pending interrupt from doStopRend must not cut the stop short.
            Thread.interrupted();
            if (bundle != null) {
                VAHelper.stop(bundle);
            }
        }
        // Only a session that ended by itself reports; one stopped by doStopRend stays silent.
        if (mRendThread == Thread.currentThread()) {
            mRendThread = null;
            final int err = result;
            runOnUiThread(() -> {
                // Reaching the end of the file counts as success, not an error.
                if (err == E_END_OF_FILE) {
                    Toast.makeText(this, R.string.play_success, Toast.LENGTH_SHORT).show();
                } else {
                    onError(err);
                }
            });
        }
    }

    /** A private unit (1014) asks for its owner's privacy pattern; other errors are told. */
    private void onError(int err) {
        // No toast or dialog is shown on an activity that is closing.
        if (isFinishing()) {
            return;
        }
        // Only HistoryVideoActivity can answer 1014; every other activity just shows a toast.
        if (err == E_NO_PERMISSION && this instanceof HistoryVideoActivity) {
            new SecuritySettingRunnable((HistoryVideoActivity) this).run();
        } else {
            Toast.makeText(this, DisplayFilter.translate(this, err), Toast.LENGTH_SHORT).show();
        }
    }

    private synchronized void onPauseOrResume() {
        if (mBundle == null) {
            return;
        }
        // doRend resets this to false at each new file.
        mPaused = !mPaused;
        if (mPaused) {
            VAHelper.pause(mBundle);
        } else {
            VAHelper.resume(mBundle);
        }
        mPause.setImageResource(mPaused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
    }

    private synchronized void onNextSpeed() {
        // Cycles 1, 2, 4, 0.5, then back to 1.
        mSpeedIdx = (mSpeedIdx + 1) % SPEEDS.length;
        mSpeed.setText(getString(R.string.replay_speed_x, SPEEDS[mSpeedIdx]));
        if (mBundle != null) {
            // A running session changes at once; a later one picks the speed up in rend.
            VAHelper.setSpeed(mBundle, Float.parseFloat(SPEEDS[mSpeedIdx]));
        }
    }
}
