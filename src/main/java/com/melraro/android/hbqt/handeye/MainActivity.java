package com.melraro.android.hbqt.handeye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melraro.android.hbqt.handeye.fragment.ConfigCameraFragment;
import com.melraro.android.hbqt.handeye.fragment.MyCameraFragment;
import com.melraro.android.update.CheckUpdateIntentService;
import com.melraro.client.PeerUnit;

/**
 * The main screen after login: the camera list, redrawn when unit events change TheApp's units,
 * the add-camera dialog from the menu, and the update prompt when the update check finds a newer release.
 */
public class MainActivity extends AppCompatActivity {
    private MyCameraFragment mCameraFragment;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCameraFragment = (MyCameraFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (null == mCameraFragment) {
            mCameraFragment = new MyCameraFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mCameraFragment).commitNow();
            // the list of the account is loaded once; pull-to-refresh then renews each camera
            mCameraFragment.requery();
            CheckUpdateIntentService.startCheckUpdate(this, null, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == CheckUpdateIntentService.RESULT_CHECK_NEW_VERSION_DONE
                            && !CheckUpdateIntentService.helperCheckCached(MainActivity.this)
                            && CheckUpdateIntentService.helperNewVersionAvailable(MainActivity.this)) {
                        CheckUpdateIntentService.helperTipAndUpdate(MainActivity.this);
                    }
                }
            });
        }
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"E_PU_Online", "E_PU_Offline", "E_PU_Added", "E_PU_Deleted",
                TheApp.EVENT_PU_SHARED, TheApp.EVENT_PU_ADDED}) {
            filter.addAction(event);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_camera) {
            new ConfigCameraFragment().show(getFragmentManager(), "config-camera");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void addCamera(PeerUnit pu) {
        TheApp.addPeerUnitFront(pu);
        refreshList();
    }

    private void refreshList() {
        BaseAdapter adapter = (BaseAdapter) mCameraFragment.getListAdapter();
        if (null != adapter) {
            mCameraFragment.showTall();
            adapter.notifyDataSetChanged();
        }
    }
}
