/*
 * Renames a camera identified by the PUID passed in the intent, sending the change over the shared
 * TSChannel in TheApp.sMc. onOK checks the field, then runs the request on a background task
 * behind a non-cancelable progress dialog. When the request returns 0, the new name goes back to
 * the caller under EXTRA_NEW_NAME. renameCamera builds and sends the XML SET request and, being
 * static, needs no activity instance.
 */
package com.melraro.android.hbqt.handeye;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.TSXMLHelper;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class RenameCameraActivity extends AppCompatActivity {

    public static final String KEY_CAMERA_PUID = "extra_camera_puid";
    public static final String EXTRA_NAME = "extra_name";
    public static final String EXTRA_NEW_NAME = "extra_new_name";

    private String mName;
    private String mPuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_camera);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Both values come from the launching intent; the old name pre-fills the field and is
        // fully selected so typing replaces it.
        mPuid = getIntent().getStringExtra(KEY_CAMERA_PUID);
        mName = getIntent().getStringExtra(EXTRA_NAME);

        EditText editText = (EditText) findViewById(android.R.id.text1);
        editText.setText(mName);
        editText.selectAll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        // Up closes the screen without setting a result, which the caller receives as a cancel.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onOK(View view) {
        final EditText editText = (EditText) findViewById(android.R.id.text1);
        // An empty name is rejected before any network work starts.
        if (TextUtils.isEmpty(editText.getText())) {
            editText.requestFocus();
            Toast.makeText(
                    this,
                    R.string.plz_input_camera_name,
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        final String name = editText.getText().toString();
        new AsyncTask<Void, Void, Integer>() {

            private ProgressDialog mDlg;

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);

                mDlg.dismiss();

                if (integer == 0) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_NEW_NAME, name);
                    setResult(RESULT_OK,data);
                    finish();
                } else {
                    Toast.makeText(
                            RenameCameraActivity.this,
                            R.string.mdy_camera_name_failed,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                mDlg = new ProgressDialog(RenameCameraActivity.this);
                mDlg.setMessage(getString(R.string.please_waiting));
                mDlg.show();
                // Non-cancelable so the back key cannot hide the dialog while the request is in
                // flight.
                mDlg.setCancelable(false);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // A missing channel yields 3004 and any exception yields -1; onPostExecute shows
                // the failure toast for both, as for every non-zero code.
                try {
                    TSChannel mc = TheApp.sMc;
                    if (null == mc) {
                        // no connection to the platform
                        return 3004;
                    }

                    return renameCamera(mPuid, mc, name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return -1;
            }
        }.execute();
    }

    /**
     * Builds a SET request rooted at F_RES_Desc for the puid's ST resource at index 0. It then
     * adds an IV entry with option F_IV_TextAdd whose Param carries the new name. The elements
     * sent to requestCommonResp with command byte 0xc9 are those last assigned to res. The
     * returned int is the platform's result code, and onOK treats 0 as success. Parser, interrupt
     * and I/O failures propagate to the caller.
     */
    public static int renameCamera(final String puid, TSChannel mc, final String newName) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        final MCHelper.ResInfo jpegInfo = new MCHelper.ResInfo(
                puid,
                "ST",
                0
        );

        Element root = MCHelper.generateCommonSETRoot(mc, "F_RES_Desc", jpegInfo);

        // Param
        Element param = TSXMLHelper.createElement(root, "Param");

        // Res
        Element res = TSXMLHelper.createElement(param,
                "Res",
                "Name", newName,
                "Desc", "",
                "Enable", "1",
                "Usable", "1"
        );

        res = TSXMLHelper.createSiblingElement(root,
                "Res",
                "Type", "IV",
                "Idx", 0,
                "OptID", "F_IV_TextAdd"
        );

        // param
        param = TSXMLHelper.createElement(res,
                "Param",
                "Value", newName
        );

        return MCHelper.requestCommonResp(new Element[]{res}, (byte) 0xc9, puid, null,
                mc);
    }
}
