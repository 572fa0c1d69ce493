/*
 * Runs a phone verification screen whose steps are children of a ViewAnimator: step 0 takes a
 * phone number and the next step takes the received code. Requesting a code calls
 * WebHelper.requestVerificationCode off the UI thread and stores the returned code number and an
 * expiry in the activity's preferences. It then advances to the code step and starts a 60-step
 * countdown. Both background jobs share mTask, which blocks re-requests while set and is cancelled
 * on step changes. A request recorded in the preferences within the allowed window makes the
 * requested-already marker visible when the screen opens or steps back.
 */
package com.melraro.android.handeye;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melraro.android.hbqt.handeye.R;
import com.melraro.android.hbqt.handeye.TheApp;
import com.melraro.android.hbqt.handeye.web.WebHelper;

import org.json.JSONException;

public class VerifyCodeActivity extends AppCompatActivity {
    protected ViewAnimator mAnimator;
    protected String mPhone;
    protected String mVerifyCode;
    /**
     * Holds either the code request or the countdown; onReRequestVerifyCode does nothing while
     * this field is set.
     */
    protected AsyncTask<Void, Integer, Integer> mTask;

    private static final String KEY_STEP = "key-step";
    private static final String VERIFY_CODE_INDEX = "verify-code-index";
    /**
     * Preference key for the expiry instant on the SystemClock.elapsedRealtime scale, which
     * restarts from zero at boot.
     */
    private static final String EXPIRE_TIME = "extra-expire-time";
    protected int mVerifyCodeNO;
    public static final String KEY_PHONE = "key_phone";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onSetContentView();

        mPhone = getIntent().getStringExtra(KEY_PHONE);
        if (TextUtils.isEmpty(mPhone)) {
            mPhone = TheApp.sUser;
        }

        mAnimator = (ViewAnimator) findViewById(R.id.animator_root);

        if (savedInstanceState != null) {
            // Restores the step the animator showed before recreation; the default of 0 is the
            // phone step.
            mAnimator.setDisplayedChild(savedInstanceState.getInt(KEY_STEP, 0));
            mVerifyCodeNO = savedInstanceState.getInt(VERIFY_CODE_INDEX, 0);
        }
        int[] codeNO = new int[1];
        // A recent request stored in the preferences overrides the restored code number.
        if (hasVerifyed(codeNO)) {
            findViewById(R.id.verify_code_requested).setVisibility(View.VISIBLE);
            mVerifyCodeNO = codeNO[0];
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        EditText phoneInput = (EditText) findViewById(R.id.verify_code_0_phone);

        if (!TextUtils.isEmpty(mPhone)) {
            phoneInput.setText(mPhone);
            findViewById(R.id.verify_code_0_next).requestFocus();
        } else {
            phoneInput.requestFocus();
        }
    }

    /**
     * Empty hook: subclasses set a layout here containing animator_root, verify_code_0_phone,
     * verify_code_0_next, verify_code_requested and the code step views, or the findViewById calls
     * in onCreate return null.
     */
    protected void onSetContentView() {

    }

    /**
     * Ignored while a request or countdown is still assigned to mTask.
     */
    public void onReRequestVerifyCode(View reRequestVerifyCode) {
        if (mTask != null) {
            return;
        }
        onRequestVerifyCode(null);
    }

    public void onRequestVerifyCode(View view) {
        EditText phoneInput = (EditText) findViewById(R.id.verify_code_0_phone);
        // Trimming makes whitespace-only input count as empty.
        mPhone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(mPhone)) {
            phoneInput.setError(getString(R.string.input_number));
            phoneInput.requestFocus();
            return;
        }
        phoneInput.setError(null);
        final ProgressDialog dlg = ContentLoadingProgressDialog.showDelayed(this,
                getString(R.string.app_name),
                getString(R.string.getting_verify_code));
        mTask = new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                int ret = 0;
                try {
                    int[] codeNO = new int[1];
                    // Returns 0 on success and fills codeNO[0]; any other value ends the task
                    // early without storing anything.
                    ret = WebHelper.requestVerificationCode(mPhone,
                            getString(R.string.franchiseeId),
                            codeNO);
                    if (ret != 0) {
                        return ret;
                    }
                    mVerifyCodeNO = codeNO[0];
                    // The expiry is the request time plus 60 × 10 × 1000 = 600,000 ms, written
                    // together with the code number for hasVerifyed.
                    getPreferences(0).edit()
                            .putLong(EXPIRE_TIME, SystemClock.elapsedRealtime() + VERIFY_CODE_TIMEOUT_SECONDS * 10 * 1000)
                            .putInt(VERIFY_CODE_INDEX, mVerifyCodeNO)
                            .apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSONException is reported as -1, which the UI treats like any other
                    // nonzero result.
                    ret = -1;
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Integer i) {
                dlg.dismiss();
                super.onPostExecute(i);
                mTask = null;
                if (i != 0) {
                    Toast.makeText(VerifyCodeActivity.this, R.string.get_verify_code_error, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                // Advances only from the phone step; a re-request made from the code step stays on
                // that step.
                if (mAnimator.getDisplayedChild() == 0) {
                    showNext();
                }

                EditText verifyCodeInput = (EditText) mAnimator.getCurrentView().findViewById(R.id.verification_code_code);
                // Looked up in the now-current step, so the hint shows the newly received
                // mVerifyCodeNO.
                verifyCodeInput.setHint(String.format(getString(R.string.input_verify_code), mVerifyCodeNO));

                waitingForVerifyCode();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static final int VERIFY_CODE_TIMEOUT_SECONDS = 60;

    private void waitingForVerifyCode() {
        mTask = new AsyncTask<Void, Integer, Integer>() {
            TextView mWaitingDesc;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mWaitingDesc = (TextView) findViewById(R.id.verify_code_fetch_time_desc);
                mWaitingDesc.setText(String.format(
                        getString(R.string.geting_verify_code_need_about_x_seconds),
                        VERIFY_CODE_TIMEOUT_SECONDS));
                // Clears the underline left by a previously finished countdown.
                mWaitingDesc.setPaintFlags(mWaitingDesc.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                mTask = null;
                mWaitingDesc.setText(R.string.retry_get_verify_code);
                // After the countdown, the line reads as an underlined retry prompt.
                mWaitingDesc.setPaintFlags(mWaitingDesc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Cancellation, as from onVerifyCodeGotten or a step change, replaces the
                // countdown text with an input prompt.
                mWaitingDesc.setText(R.string.input_verify_code_blow);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                mWaitingDesc.setText(String.format(
                        getString(R.string.geting_verify_code_need_about_x_seconds),
                        VERIFY_CODE_TIMEOUT_SECONDS - values[0]
                ));
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Each loop sleeps one second and then publishes 1 through 60, shown as 59 down to
                // 0 seconds remaining; on the 61st wake-up second is 60 and the loop breaks.
                // cancel(true) interrupts the sleep, the exception is caught, and the isCancelled
                // check ends the loop.
                int second = 0;
                while (!isCancelled()) {
                    try {
                        Thread.sleep(1000);
                        if (second > (VERIFY_CODE_TIMEOUT_SECONDS - 1)) {
                            break;
                        }
                        publishProgress(++second);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return 0;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Skips the server request for a user who already has a code, keeping the typed phone number.
     */
    public void onVerifyCodeRequestedAlready(View view) {
        EditText phoneInput = (EditText) findViewById(R.id.verify_code_0_phone);
        mPhone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(mPhone)) {
            phoneInput.setError(getString(R.string.input_number));
            phoneInput.requestFocus();
            return;
        }

        showNext();
    }

    public void onVerifyCodeGotten(View view) {
        EditText verifyCodeInput = (EditText) findViewById(R.id.verification_code_code);
        mVerifyCode = verifyCodeInput.getText().toString();
        if (TextUtils.isEmpty(mVerifyCode)) {
            verifyCodeInput.setError(getString(R.string.input_correct_verify_code));
            return;
        }
        verifyCodeInput.setError(null);

        // A non-empty entry stops the countdown; the code itself is left in mVerifyCode, which is
        // protected.
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
    }

    /**
     * Decides whether a stored request is still usable: with a request at time T, the stored
     * expire is T + 600,000 ms, and a stored value of 0 means no request was recorded.
     */
    private boolean hasVerifyed(int[] codeNO) {
        long expire = getPreferences(0).getLong(EXPIRE_TIME, 0);
        if (expire == 0) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        // Returns false when now is before the request time T, as happens after a reboot resets
        // elapsedRealtime.
        if (now < (expire - VERIFY_CODE_TIMEOUT_SECONDS * 10 * 1000)) {
            return false;
        }

        // True while now < expire + 600,000, that is, within 1,200,000 ms of the request. For
        // example, a request at 1,000,000 gives expire 1,600,000, and at now 1,700,000 the
        // difference is 100,000 < 600,000, so the result is true. Only in that case is the stored
        // code number copied out.
        boolean timeout = now - expire < VERIFY_CODE_TIMEOUT_SECONDS * 10 * 1000;
        if (timeout) {
            codeNO[0] = getPreferences(0).getInt(VERIFY_CODE_INDEX, 0);
        }
        return timeout;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both values are read back in onCreate.
        outState.putInt(KEY_STEP, mAnimator.getDisplayedChild());
        outState.putInt(VERIFY_CODE_INDEX, mVerifyCodeNO);
    }

    @Override
    public void onBackPressed() {
        int child = mAnimator.getDisplayedChild();
        // Back on a later step moves one step back instead of leaving the screen.
        if (child != 0) {
            showPrevious();
        } else {
            super.onBackPressed();
        }
    }

    protected void showNext() {
        // Stops a running request or countdown before the step changes.
        if (mTask != null) {
            mTask.cancel(true);
        }
        mAnimator.setInAnimation(this, R.anim.slide_in_right);
        mAnimator.setOutAnimation(this, R.anim.slide_out_left);
        mAnimator.showNext();
    }

    protected void showPrevious() {
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        mAnimator.setInAnimation(this, android.R.anim.slide_in_left);
        mAnimator.setOutAnimation(this, android.R.anim.slide_out_right);
        mAnimator.showPrevious();
        // Re-checks the preferences so that returning to the phone step shows the
        // requested-already marker while the window lasts.
        int[] codeNO = new int[1];
        if (hasVerifyed(codeNO)) {
            findViewById(R.id.verify_code_requested).setVisibility(View.VISIBLE);
            mVerifyCodeNO = codeNO[0];
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back, stepping back through the steps before leaving.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity clears the error on the focused text field, such as
        // the phone or code input; returning false leaves the event unconsumed.
        View view = getCurrentFocus();
        if (view != null && view instanceof TextView) {
            ((TextView) view).setError(null);
        }
        return false;
    }
}
