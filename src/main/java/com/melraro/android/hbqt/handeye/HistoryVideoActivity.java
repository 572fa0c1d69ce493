/*
 * Replays a device's stored recordings over the shared TheApp.sMc channel. Background queries ask
 * the device's SG resource for file lists and for recorded dates. Each playback bundle gets the
 * private password, looked up once and then cached, plus a delay taken from settings. When the
 * security screen opened with request code 100 returns OK, the password is adopted and playback
 * restarts through doRend; any other result finishes the activity.
 */
package com.melraro.android.hbqt.handeye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.client.TSXMLHelper;
import com.melraro.va.StreamParam;
import com.melraro.va.VAHelper;
import com.melraro.va.app.FileRecordDate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class HistoryVideoActivity extends AppCompatReplayActivity {

    private static final int REQUEST_SETTING_SECURITY = 100;
    private String mPrivatePassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    protected int onBackgroundQuery(final MCHelper.ResInfo resInfo, long startTime, long endTime, final boolean ascension, final List<StoredFileInfo> files) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        MCHelper.ResInfo resReq = new MCHelper.ResInfo(resInfo.getPuid(), "SG", 0);
        TSChannel TSChannel = TheApp.sMc;
        if (TSChannel == null) {
            throw new IOException("broken channel!");
        }
        return MCHelper.queryInStorager(TSChannel, resReq, resInfo.getIdx(), startTime, endTime, Integer.MAX_VALUE, ascension, files, null);
    }

    @Override
    protected int onBackgroundQueryFileDate(final MCHelper.ResInfo resInfo, final ArrayList<FileRecordDate> dates) throws InterruptedException, ParserConfigurationException, SAXException, IOException {

        TSChannel mc = TheApp.sMc;
        if (mc == null) {
            throw new IOException("broken channel!");
        }

        MCHelper.ResInfo resReq = new MCHelper.ResInfo(resInfo.getPuid(), "SG", 0);
        try {
            // The request asks for dates with Idx 0, Type 0 and Count 500 and is sent with packet
            // type 0xc9.
            Element strReq = MCHelper.generateCommonCTLRoot(mc, "C_SG_QueryRecordDate", resReq);
            strReq.setAttribute("Idx", "0");
            strReq.setAttribute("Type", "0");
            strReq.setAttribute("Count", "500");

            final Element[] reqPackages = new Element[]{
                    strReq
            };

            final byte PT_QUERY = (byte) 0xc9;
            final int ret = MCHelper.requestCommonResp(reqPackages, PT_QUERY, resInfo.getPuid(), null, mc);
            // After success, the children of the element that was sent are read. Each node value
            // is parsed as an int and widened to long. When ret is nonzero, dates is left
            // untouched and ret is returned.
            if (ret == 0) {
                for (Element element = TSXMLHelper.getFirstChildElement(reqPackages[0]); element != null; element = TSXMLHelper.getNextSibling(element)) {

                    final String text = TSXMLHelper.getNodeVal(element);
                    final long date = Integer.parseInt(text);
                    dates.add(new FileRecordDate(date));
                }
            }
            return ret;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        return -1;
    }


    @Override
    protected boolean debugMode() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("debug-mode", false);
    }

    @Override
    protected int onBundleCreated(final VAHelper.VABundle bundle, final StreamParam param, StoredFileInfo file) {

        // The lookup's return value is not checked here, so pf[0] is stored as it comes. A null
        // leaves the password empty, and the lookup repeats for the next bundle.
        if (TextUtils.isEmpty(mPrivatePassword)) {
            String[] pf = new String[]{null};
            try {
                TheApp.getPrivatePassword(this, mResInfo.getPuid(), pf);
                param.setString("private-password", mPrivatePassword = pf[0]);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        } else {
            param.setString("private-password", mPrivatePassword);
        }

        // fix_delay defaults to 300 and is multiplied by 1000, so 300 becomes 300000 in
        // video-delay.
        int delay = PreferenceManager.getDefaultSharedPreferences(this).getInt("fix_delay", 300);
        param.setInteger("video-delay", delay * 1000);

        VAHelper.setBundleParams(bundle, param);
        return 0;
    }

    @Override
    protected TSChannel getChannel() {
        return TheApp.sMc;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SETTING_SECURITY) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    mPrivatePassword = data.getStringExtra("extra-private-password");
                }
                doRend();
                return;
            } else {
                finish();
                return;
            }
        }
    }

    @Override
    protected void onQueryRemoteFileDone(int err, int taskID) {
        super.onQueryRemoteFileDone(err, taskID);

    }

}
