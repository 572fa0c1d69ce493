/*
 * Tests the local files screen, which shows a unit's snapshots and recordings on two pager pages
 * read from folders under TheApp.sRoot. put creates empty files in root/puid/dir, open starts the
 * screen for a puid, page reaches a page's ListView through the tag the pager gives its fragment,
 * and tap clicks a row and returns the next started activity. The tests cover which files appear,
 * the view intents, a phone without a video player and deleting chosen files.
 */
package com.melraro.android.hbqt.handeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melraro.android.hbqt.handeye.fragment.LocalFileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class LocalFileActivityTest {

    /** TheApp and FileProvider read the external storage once per run, as on a phone: keep it there. */
    @Before
    public void keepTheExternalStorage() {
        // The storage directory is set to the parent of TheApp.sRoot, so the root lies inside it
        // in every test.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(TheApp.sRoot).getParent());
    }

    private static File put(String puid, String dir, String name) throws Exception {
        // For example put("PU-1", "Snapshot", "a.jpg") makes root/PU-1/Snapshot/a.jpg.
        File file = new File(TheApp.sRoot + "/" + puid + "/" + dir, name);
        file.getParentFile().mkdirs();
        // createNewFile returns false for an existing file, so each test uses its own puid.
        assertTrue(file.createNewFile());
        return file;
    }

    /** Starts the screen as the camera list's local-record button does. */
    private static LocalFileActivity open(String puid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalFileActivity.class)
                .putExtra("KEY_TITLE", "Door").putExtra("KEY_PUID", puid);
        return Robolectric.buildActivity(LocalFileActivity.class, intent).setup().get();
    }

    private static ListView page(LocalFileActivity a, int position) {
        // The tag "android:switcher:<pager id>:<position>" is the one a FragmentPagerAdapter gives
        // its fragments; position 0 holds snapshots and 1 recordings.
        return ((LocalFileFragment) a.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.local_file_pager + ":" + position)).getListView();
    }

    private static Intent tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        // Null when the tap started no activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void filesAreListedAndOpenThroughTheFileProvider() throws Exception {
        put("PU-1", "Snapshot", "a.jpg");
        // The .mp4 in the Snapshot folder is not listed there, leaving only a.jpg.
        put("PU-1", "Snapshot", "not-a-snapshot.mp4");
        put("PU-1", "Record", "c.mp4");
        LocalFileActivity a = open("PU-1");
        assertEquals("Door", a.getTitle().toString());

        ListView snapshots = page(a, 0);
        assertEquals(1, snapshots.getCount());
        assertEquals("a.jpg", ((TextView) snapshots.getChildAt(0).findViewById(R.id.item_file_name)).getText().toString());
        Intent view = tap(snapshots, 0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("com.melraro.android.handeye.fileprovider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/PU-1/Snapshot/a.jpg"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        view = tap(page(a, 1), 0);
        // Recordings open with the type video/mp4.
        assertEquals("video/mp4", view.getType());
        assertTrue(view.getData().getPath().endsWith("/PU-1/Record/c.mp4"));

        // A phone with no video player: the tap opens nothing and the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes a start with no matching activity fail, so the tap starts
        // nothing.
        assertEquals(null, tap(page(a, 1), 0));
        assertFalse(a.isFinishing());
    }

    @Test
    public void selectedFilesAreDeletedAfterConfirmingAndEmptyFoldersSaySo() throws Exception {
        File a1 = put("PU-2", "Snapshot", "a.jpg");
        File b1 = put("PU-2", "Snapshot", "b.jpg");
        LocalFileActivity a = open("PU-2");
        ListView snapshots = page(a, 0);
        // A long press checks row 0 and starts choosing; a tap on row 1 then adds it, making 2
        // checked.
        snapshots.getOnItemLongClickListener().onItemLongClick(snapshots, snapshots.getChildAt(0), 0, 0);
        snapshots.performItemClick(snapshots.getChildAt(1), 1, 1);
        assertEquals(2, snapshots.getCheckedItemCount());

        // Idling lets the delete action appear before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.action_delete_items).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is deleted until the dialog is confirmed.
        assertTrue(a1.exists() && b1.exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion and the list refresh run on the main looper, so it is idled before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(a1.exists() || b1.exists());
        // With both snapshots gone, the snapshot page shows its empty text; the recordings page
        // never had files and shows its own.
        assertEquals(0, snapshots.getCount());
        TextView empty = (TextView) snapshots.getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(a.getString(R.string.not_snap_shot_yet), empty.getText().toString());
        assertEquals(a.getString(R.string.not_record_yet), ((TextView) page(a, 1).getEmptyView()).getText().toString());
        assertEquals(View.VISIBLE, page(a, 1).getEmptyView().getVisibility());
    }
}
