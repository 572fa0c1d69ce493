/*
 * Builds an indeterminate, non-cancelable progress dialog and posts its show half a second later
 * on a Handler. If dismiss runs before that delay ends, the pending show is removed, so the dialog
 * never appears for work that finishes quickly.
 */
package com.melraro.android.handeye;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

/**
 * A progress dialog that shows only when the work outlasts a short delay, so quick requests do not
 * flash it.
 */
public class ContentLoadingProgressDialog extends ProgressDialog {
    private static final long DELAY_MILLIS = 500;
    private final Handler mHandler = new Handler();
    private final Runnable mShow = this::show;

    private ContentLoadingProgressDialog(Context context) {
        super(context);
    }

    public static ProgressDialog showDelayed(Context context, CharSequence title, CharSequence message) {
        ContentLoadingProgressDialog dialog = new ContentLoadingProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        // The dialog is returned unshown. The caller must call dismiss, which also cancels this
        // delayed show if it has not run yet.
        dialog.mHandler.postDelayed(dialog.mShow, DELAY_MILLIS);
        return dialog;
    }

    @Override
    public void dismiss() {
        mHandler.removeCallbacks(mShow);
        super.dismiss();
    }
}
