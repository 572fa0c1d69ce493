/*
 * Checks the camera list screen in Robolectric against a Platform started before and closed after
 * each test. One test logs in and lists the units before opening the screen, then matches each
 * row's name, enabled state and offline icon against TheApp.peerUnitAt; the other opens the screen
 * without logging in and expects the empty view. The @After method ends the session before closing
 * the platform.
 */
package com.melraro.android.handeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melraro.android.hbqt.handeye.R;
import com.melraro.android.hbqt.handeye.TheApp;
import com.melraro.client.PeerUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.HostClock;
import host.AppSession;
import host.Platform;

@RunWith(RobolectricTestRunner.class)
public class CamerasActivityTest {
    private Platform mPlatform;

    @Before
    public void startPlatform() throws Exception {
        mPlatform = new Platform();
    }

    @After
    public void stopPlatform() throws Exception {
        AppSession.end();
        mPlatform.close();
    }

    private CamerasActivity start() {
        return Robolectric.buildActivity(CamerasActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CamerasActivity.class)).setup().get();
    }

    @Test
    public void theListShowsTheUnits() throws Exception {
        assertEquals(0, AppSession.logIn(mPlatform, "13800000001", "123456"));
        // Listing runs before the screen opens, so the three units are there when the list is
        // built.
        AppSession.listUnits();

        CamerasActivity a = start();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Rows are laid out asynchronously; the wait ends once the first child exists.
        assertTrue(HostClock.runUntil(() -> list.getChildCount() > 0, 10000));
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            // RecyclerView binds only the rows in view, so each position is scrolled to and the
            // main looper idled before findViewHolderForAdapterPosition, which returns null for an
            // unbound row.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            PeerUnit unit = TheApp.peerUnitAt(i);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView name = row.findViewById(R.id.camera_item_camera_name);
            assertEquals(unit.getName(), name.getText().toString());
            // An offline unit's name is shown disabled and an online unit's enabled.
            assertEquals(unit.isOnline(), name.isEnabled());
            if (!unit.isOnline()) {
                // Only offline rows have their icon checked, against the offline drawable.
                assertEquals(R.drawable.camera_item_camera_offline,
                        shadowOf(((ImageView) row.findViewById(R.id.camera_item_camera)).getDrawable()).getCreatedFromResId());
            }
        }
        assertEquals(View.GONE, a.findViewById(R.id.desc_empty_container).getVisibility());
    }

    @Test
    public void anEmptyListSaysThereIsNoCamera() {
        // No login here, so the screen has no units to show.
        CamerasActivity a = start();
        TextView empty = a.findViewById(android.R.id.empty);
        assertTrue(HostClock.runUntil(() -> a.findViewById(R.id.desc_empty_container).getVisibility() == View.VISIBLE
                && a.getString(R.string.no_camera).equals(empty.getText().toString()), 10000));
        // Once loading ends the progress view is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, a.findViewById(android.R.id.progress).getVisibility());
        assertFalse(((RecyclerView) a.findViewById(R.id.recycler_view)).getChildCount() > 0);
    }
}
