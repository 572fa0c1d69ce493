package com.melraro.android.hbqt.handeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.TextureView;
import android.view.View;

import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.common.MD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import host.HostClock;
import host.Platform;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
    private Platform mPlatform;
    private ActivityController<aHandEyeLiveVideoActivity> mController;

    @Before
    public void login() throws Exception {
        mPlatform = new Platform();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        TSChannel[] out = new TSChannel[1];
        assertEquals(0, MCHelper.login(app, mPlatform.host(), mPlatform.port(), "13800000001",
                MD5.encrypt("123456".getBytes()), "13800000001", false, Collections.emptyList(), "123456", out));
        TheApp.sMc = out[0];
        TheApp.sEP = "13800000001";
    }

    @After
    public void logout() throws Exception {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        MCHelper.logout(TheApp.sMc);
        TheApp.sMc = null;
        mPlatform.close();
    }

    /** Opens the live view of a unit as the camera list does. */
    private aHandEyeLiveVideoActivity open(String puid) throws Exception {
        PeerUnit[] unit = new PeerUnit[1];
        assertEquals(0, MCHelper.queryOnePU(TheApp.sMc, puid, unit));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), aHandEyeLiveVideoActivity.class)
                .putExtra("extra_input_video", unit[0])
                .putExtra("key-fixed-address", (String) null)
                .putExtra("key-nat-ip", "")
                .putExtra("key-nat-port", 0);
        mController = Robolectric.buildActivity(aHandEyeLiveVideoActivity.class, intent).setup().visible();
        return mController.get();
    }

    private static int centerPixel(TextureView view) {
        Bitmap shown = view.getBitmap();
        return shown == null ? 0 : shown.getPixel(4, 4);
    }

    @Test
    public void theCamerasPictureIsShown() throws Exception {
        aHandEyeLiveVideoActivity a = open("151000000000000001");
        TextureView render = a.findViewById(R.id.live_video_render);
        assertTrue(HostClock.runUntil(() -> centerPixel(render) == 0xff2f7c2d, 15000));
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
    }
}
