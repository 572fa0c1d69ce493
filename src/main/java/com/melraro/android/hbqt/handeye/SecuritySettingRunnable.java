/*
 * Cancels any running file query of a HistoryVideoActivity and opens SecuritySetting for that
 * device's ST resource; the answer returns to that activity's onActivityResult.
 */
package com.melraro.android.hbqt.handeye;

import android.content.Intent;

import com.melraro.client.MCHelper;

class SecuritySettingRunnable implements Runnable {
    final HistoryVideoActivity activity;

    SecuritySettingRunnable(HistoryVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The task is cancelled with interruption and its field cleared before the settings screen
        // opens.
        if (activity.mQueryAsycTask != null) {
            activity.mQueryAsycTask.cancel(true);
            activity.mQueryAsycTask = null;
        }

        Intent intent = new Intent(activity, SecuritySetting.class);
        intent.putExtra("extra-res-info", new MCHelper.ResInfo(activity.mResInfo.getPuid(), "ST", 0));
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // request code of the security setting screen in HistoryVideoActivity
        activity.startActivityForResult(intent, 100);
    }
}
