/*
 * Registers a new account for a phone number confirmed by SMS code, then lets the user choose a
 * password. The inherited verify-code flow fills mPhone, mVerifyCodeNO and mVerifyCode, and the
 * screen moves on once a code arrives. onRegisterUser checks the two password fields, then runs a
 * background task that calls WebHelper.register and hands the phone and password back as the
 * activity result. A 9032 result opens a dialog that can start a second task to reset the password
 * with the same code. onDestroy cancels whichever task mRegisterUsr last held.
 */
package com.melraro.android.hbqt.handeye;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.melraro.android.handeye.VerifyCodeActivity;
import com.melraro.android.hbqt.handeye.web.WebHelper;
import com.melraro.common.DisplayFilter;

import org.json.JSONException;

public class RegisterActivity extends VerifyCodeActivity {
    private static final String EXPIRE_TIME = "extra-expire-time";

    private static final String KEY_VERIFY_CODE_INDEX = "verify-code-index";

    public static final String EXTRA_ALREADY_REGISTERED = "extra-registered";
    public static final int RESULT_ALREADY_REGISTERED = 1000;

    /**
     * Holds the registration task, and later the password-reset task started from the
     * already-registered dialog, so onDestroy cancels whichever is current.
     */
    private AsyncTask<Void, Integer, Integer> mRegisterUsr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs the parent setup first so the layout from onSetContentView exists before its views
        // are relabelled for phone-number entry.
        super.onCreate(savedInstanceState);

        TextView textView = (TextView) findViewById(R.id.verify_code_0_desc);
        textView.setText(R.string.send_sms_to_your_phone);
        EditText edt = (EditText) findViewById(R.id.verify_code_0_phone);
        edt.setHint(R.string.plz_input_your_phone_number);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.activity_register);
    }

    @Override
    public void onVerifyCodeGotten(View view) {
        super.onVerifyCodeGotten(view);

        if (TextUtils.isEmpty(mVerifyCode)) {
            return;
        }

        showNext();
    }

    @Override
    public void onDestroy() {
        if (null != mRegisterUsr) {
            // cancel(true) interrupts the background call, and AsyncTask then skips onPostExecute,
            // so no dialog is shown on a destroyed activity.
            mRegisterUsr.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Checks run in order: the password must be non-empty, at least 6 characters long, and equal
     * to the confirmation field. The first failing field gets the error and focus, and each
     * passing field has its error cleared. For example "abc12" stops at the length check, while
     * "abc123" confirmed as "abc124" stops at the mismatch.
     */
    public void onRegisterUser(View view) {
        EditText editText = (EditText) findViewById(R.id.register_pwd);
        String pwd = editText.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            editText.setError(getString(R.string.plz_input_pwd));
            editText.requestFocus();
            return;
        } else if (pwd.length() < 6) {
            editText.setError(getString(R.string.pwd_should_be_at_lest_6_length));
            editText.requestFocus();
            return;
        } else {
            editText.setError(null);
        }

        editText = (EditText) findViewById(R.id.register_verify_pwd);
        if (!pwd.equals(editText.getText().toString())) {
            editText.setError(getString(R.string.pwd_input_not_same));
            editText.requestFocus();
            return;
        } else {
            editText.setError(null);
        }

        final ProgressDialog dlg = ProgressDialog.show(
                this,
                getString(R.string.app_name),
                getString(R.string.please_waiting)
        );
        mRegisterUsr = new AsyncTask<Void, Integer, Integer>() {

            // Read on the UI thread in onPreExecute so doInBackground never touches the view; the
            // reset task reuses it.
            private String mPwd;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                mPwd = ((EditText) findViewById(R.id.register_pwd)).getText().toString();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // If parsing the reply throws JSONException the value stays 0, which onPostExecute
                // takes as the success path.
                int result = 0;
                try {
                    result = WebHelper.register(mPhone,
                            Build.MODEL,
                            mPwd,
                            mVerifyCodeNO,
                            mVerifyCode);

                    // For 0 and 9035 the credentials go into the result intent under the login
                    // screen's extra keys; a 9035 still reaches the toast branch in onPostExecute.
                    if (result == 0 || result == 9035) {
                        Intent data = new Intent();
                        data.putExtra("com.android.mycamera.LoginActivity.EMAIL", mPhone);
                        data.putExtra("com.android.mycamera.LoginActivity.PASSWORD", mPwd);
                        setResult(RESULT_OK, data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(final Integer integer) {
                super.onPostExecute(integer);

                dlg.dismiss();

                // Any non-zero code ends here: 9032 opens the reset-or-login choice, and any other
                // code becomes a short toast with text from DisplayFilter.translate, leaving the
                // form open for another try.
                if (integer != 0) {
                    if (integer == 9032) {
                        DialogInterface.OnClickListener
                                onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //点击确定时执行此代码
                                if (which == DialogInterface.BUTTON_POSITIVE) {

                                    // Resets with the phone, password and verify code already used
                                    // for registration, without a new SMS; result starts at -1 so
                                    // a JSONException counts as failure.
                                    mRegisterUsr = new AsyncTask<Void, Integer, Integer>() {
                                        @Override
                                        protected Integer doInBackground(Void... voids) {
                                            int result = -1;
                                            try {
                                                result = WebHelper.reset_user_password(mPhone, mPwd,
                                                        mVerifyCode, mVerifyCodeNO);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            return result;
                                        }

                                        @Override
                                        protected void onPostExecute(Integer integer) {
                                            super.onPostExecute(integer);

                                            dlg.dismiss();

                                            // Only 0 shows the confirmation whose OK closes the
                                            // screen; any other result just dismisses the progress
                                            // dialog.
                                            if (integer == 0) {
                                                new AlertDialog.Builder(RegisterActivity.this)
                                                        .setTitle(R.string.app_name)
                                                        .setMessage(R.string.pwd_is_changed_to_new)
                                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                finish();
                                                            }
                                                        })
                                                        .show();

                                                return;
                                            }
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    // The registration progress dialog is shown again while the
                                    // reset runs, and the reset task's onPostExecute dismisses it.
                                    dlg.show();
                                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    // Choosing login closes the screen; this path sets no result
                                    // of its own.
                                    finish();
                                }
                            }
                        };

                        new AlertDialog.Builder(RegisterActivity.this)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.account_is_registered_already)
                                .setPositiveButton(R.string.reset_to_new_pwd, onClickListener)
                                .setNegativeButton(R.string.login, onClickListener)
                                .show();

                        return;
                    } else {
                        Toast.makeText(
                                RegisterActivity.this, DisplayFilter.translate(RegisterActivity.this, "%s", integer), Toast.LENGTH_SHORT
                        ).show();
                        return;
                    }
                }

                // Reached only for result 0; OK finishes with a fade instead of the default
                // transition.
                new AlertDialog.Builder(RegisterActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.registered_success)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                            }
                        })
                        .show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Expects the button's parent to hold the password EditText as its first child. Switches
     * between masked and plain text and swaps the icon to match. The caret offset is read before
     * the switch and put back after it so the cursor stays in place.
     */
    public void onShowOrHidePwd(View view) {
        ImageButton button = (ImageButton) view;
        ViewGroup parent = (ViewGroup) button.getParent();
        EditText editText = (EditText) parent.getChildAt(0);
        int pos = editText.getSelectionStart();
        if (editText.getTransformationMethod() != PasswordTransformationMethod.getInstance()) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            editText.setSelection(pos);
            button.setImageResource(R.drawable.ic_hide_pwd);
        } else {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            button.setImageResource(R.drawable.ic_show_pwd);
            editText.setSelection(pos);
        }
    }
}
