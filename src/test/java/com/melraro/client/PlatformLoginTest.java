package com.melraro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melraro.channel.MCS;
import com.melraro.channel.TSChannel;
import com.melraro.common.MD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.HostClock;
import host.Platform;

@RunWith(RobolectricTestRunner.class)
public class PlatformLoginTest {
    private Platform mPlatform;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void startPlatform() throws Exception {
        mPlatform = new Platform();
    }

    @After
    public void stopPlatform() throws Exception {
        mPlatform.close();
    }

    private int login(int port, String password, TSChannel[] out) throws InterruptedException {
        return MCHelper.login(mContext, mPlatform.host(), port, "13800000001", MD5.encrypt(password.getBytes()),
                "13800000001", false, Collections.emptyList(), password, out);
    }

    @Test
    public void aLoggedInAccountListsItsOwnAndSharedCameras() throws Exception {
        TSChannel[] out = new TSChannel[1];
        assertEquals(0, login(mPlatform.port(), "123456", out));
        assertTrue(out[0] instanceof MCS);
        try {
            PeerUnit[] units = new PeerUnit[1000];
            int[] count = {1000};
            assertEquals(0, MCHelper.queryPUIDSets(out[0], null, 0, count, units));
            assertEquals(3, count[0]);
            assertEquals("Front door", units[0].getName());
            assertEquals("151000000000000002", units[1].getPuid());
            assertEquals("Shop", units[2].getName());

            String[] owner = new String[1];
            assertEquals(0, ((MCS) out[0]).getCameraEPID("151000000000000003", owner));
            assertEquals("13900000002", owner[0]);
        } finally {
            MCHelper.logout(out[0]);
        }
    }

    @Test
    public void aWrongPasswordAndAClosedPortAreRefused() throws Exception {
        TSChannel[] out = new TSChannel[1];
        assertEquals(-3011, login(mPlatform.port(), "000000", out));
        assertNull(out[0]);

        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals(MCS.E_UNREACHABLE, login(closed, "123456", out));
        assertNull(out[0]);
    }

    @Test
    public void pushedEventsAndADroppedLinkReachTheAppAsBroadcasts() throws Exception {
        TSChannel[] out = new TSChannel[1];
        assertEquals(0, login(mPlatform.port(), "123456", out));
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter("action_receive_event");
        filter.addAction("action_channel_broken");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        try {
            mPlatform.addUnit("PUID", "151000000000000009", "Owner", "13800000001", "Name", "Porch", "OnlineFlag", "1");
            assertTrue(HostClock.runUntil(() -> !got.isEmpty(), 10000));
            TSEvent event = TSEvent.from(got.get(0).getStringExtra("extra_event_body"));
            assertEquals("E_MCS_ForkAddPU", event.mID);
            assertEquals("151000000000000009", event.mSrc.mSrcID);
            assertEquals("Porch", event.mSrc.mResName);

            mPlatform.dropSessions();
            assertTrue(HostClock.runUntil(() -> got.size() > 1, 10000));
            assertEquals("action_channel_broken", got.get(1).getAction());
        } finally {
            MCHelper.logout(out[0]);
        }
    }
}
