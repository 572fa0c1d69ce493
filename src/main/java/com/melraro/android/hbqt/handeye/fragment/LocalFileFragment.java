/*
 * Lists the .jpg snapshots or .mp4 recordings stored for the id passed as extra-puid under
 * TheApp.sRoot, opens a tapped file in an outside viewer through a FileProvider content URI, and
 * turns a long press into a multi-select action mode for sharing, selecting all or deleting. While
 * mActionMode is non-null, the list is in multiple-choice mode and taps toggle selection instead
 * of opening files. Every selection change rebuilds the share intent held by mProvider. Ending the
 * mode restores plain taps.
 */
package com.melraro.android.hbqt.handeye.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;

import com.melraro.android.hbqt.handeye.R;
import com.melraro.android.hbqt.handeye.TheApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class LocalFileFragment extends ListFragment {

    /**
     * Argument key whose boolean is read in onActivityCreated: true shows recordings, while false
     * or absent shows snapshots.
     */
    public final static String KEY_IS_RECORD = "key_last_selection";
    private boolean mShowMp4File;
    private String mPuid;
    private ActionMode mActionMode; // 用于选择操作

    /**
     * Share widget of the action-mode menu, looked up each time the mode is created; while it is
     * null, updateShareIntent does nothing.
     */
    ShareActionProvider mProvider = null;


    public LocalFileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle.
        mPuid = getArguments().getString("extra-puid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local_file, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mShowMp4File = getArguments().getBoolean(KEY_IS_RECORD);
        // Passes the inverse because initListAdapter's flag means snapshots: mShowMp4File false
        // gives record true, the Snapshot folder and .jpg files. The view already exists here,
        // which initListAdapter needs for the empty text.
        initListAdapter(!mShowMp4File);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press during an active selection is consumed without change, and
                // returning true keeps the normal click from firing.
                if (mActionMode != null) {
                    return true;
                }
                // The mode must start first: it switches the list to multiple choice, and
                // setItemChecked has no effect while the choice mode is none.
                startActionMode();
                getListView().setItemChecked(position,true);
                // The intent built while the mode was being created saw no checked rows, so it is
                // rebuilt now that this row is checked.
                updateShareIntent();
                mActionMode.setTitle(String.valueOf(1));
                return true;

            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the list toggles the row before this listener runs, so
                // isItemChecked already gives the new state for the marker icon.
                if (mActionMode != null) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.item_divider);
                    if (getListView().isItemChecked(position))
                        imageView.setImageResource(R.drawable.sel_on);
                    else {
                        imageView.setImageResource(android.R.color.transparent);
                    }
                    // Unchecking the last row ends the mode, and onDestroyActionMode then resets
                    // the list and clears mActionMode.
                    if (getListView().getCheckedItemCount() == 0) {
                        mActionMode.finish();
                    }
                    else {
                        mActionMode.setTitle(String.valueOf(getListView().getCheckedItemCount()));
                        MyFileAdapter adapter = (MyFileAdapter) getListView().getAdapter();
                        adapter.notifyDataSetChanged();

                        updateShareIntent();
                    }
                }
                else{
                    File file = (File) parent.getItemAtPosition(position);
                    if (file.getPath().endsWith(".jpg")) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri uri = FileProvider.getUriForFile(getContext(), "com.melraro.android.handeye.fileprovider", file);
                            intent.setDataAndType(uri, "image/*");
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    } else if (file.getPath().endsWith(".mp4")) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri uri = FileProvider.getUriForFile(getContext(), "com.melraro.android.handeye.fileprovider", file);
                            intent.setDataAndType(uri, "video/mp4");
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

    }

    /**
     * mActionMode is assigned only after startSupportActionMode returns, so it is still null
     * inside onCreateActionMode.
     */
    private void startActionMode() {
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                // Inflates the action menu, takes its share provider into mProvider and seeds it
                // with an ACTION_SEND_MULTIPLE intent built from the rows checked right now.
                mode.getMenuInflater().inflate(R.menu.local_file_fragment_item_cab, menu);

               MenuItem item = menu.findItem(R.id.menu_file_share);

               mProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

                // 创建分享Intent
                Intent shareSelected = new Intent(Intent.ACTION_SEND_MULTIPLE);

                String suf = "jpg";
                if( mShowMp4File )
                    suf = "mp4";

                shareSelected.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(suf));

                // The sparse array can keep positions that were checked and later unchecked with
                // value false, so only true entries are shared; walking it backwards lists URIs in
                // descending position order.
                SparseBooleanArray array = getListView().getCheckedItemPositions();
                ArrayList<Uri> uris = new ArrayList<>();

                for( int i = array.size() -1;i > -1; --i ){
                    if( array.valueAt(i) ){
                        int pos = array.keyAt(i);
                        File file = (File) getListView().getItemAtPosition(pos);
                        Uri uri = FileProvider.getUriForFile(getContext(), "com.melraro.android.handeye.fileprovider", file);
                        uris.add(uri);
                    }
                }

                shareSelected.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                if( mProvider != null ){
                    mProvider.setShareIntent(shareSelected);
                }

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_delete_items:
                        // Deletion waits for confirmation. OK deletes and then finishes the mode,
                        // which clears the selection, while Cancel leaves the selection as it is.
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.ensure_delete)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {deleteSelectedItems(); mode.finish();})
                                .setNegativeButton(R.string.cancel, null).show();
                        return true;
                    case R.id.action_select_all:
                        MyFileAdapter adapter = (MyFileAdapter) getListAdapter();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            getListView().setItemChecked(i, true);
                        }
                        // The count is shown as the title, as on item clicks; the share intent is
                        // refreshed here too.
                        mActionMode.setTitle(String.valueOf(getListView().getCheckedItemCount()));
                        updateShareIntent();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Restores plain taps: choice mode none and no checked positions, then a redraw so
                // getView drops every marker. Nulling mActionMode lets the next long press start a
                // new mode.
                getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
                getListView().clearChoices();
                MyFileAdapter adapter = (MyFileAdapter) getListAdapter();
                adapter.notifyDataSetChanged();
                mActionMode = null;
            }
        });
    }


    private void updateShareIntent() {
        // Same intent as onCreateActionMode builds, rebuilt from the current checked positions.
        if (mProvider == null) return;
        Intent shareSelected = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareSelected.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(mShowMp4File ? "mp4" : "jpg"));
        SparseBooleanArray array = getListView().getCheckedItemPositions();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = array.size() - 1; i > -1; --i) {
            if (array.valueAt(i)) {
                File file = (File) getListView().getItemAtPosition(array.keyAt(i));
                uris.add(FileProvider.getUriForFile(getContext(), "com.melraro.android.handeye.fileprovider", file));
            }
        }
        shareSelected.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        mProvider.setShareIntent(shareSelected);
    }

    protected void deleteSelectedItems() {
        // Walks checked positions from highest to lowest so removeAt never shifts a lower position
        // still to visit. Example: with rows 1 and 3 checked among five files, row 3 goes first,
        // then row 1. Going upward, removing 1 would move the file at 3 down to 2, and the wrong
        // file would be deleted.
        SparseBooleanArray array = getListView().getCheckedItemPositions();
        MyFileAdapter adapter = (MyFileAdapter) getListView().getAdapter();
        for (int i = array.size() - 1; i > -1; --i) {
            if (array.valueAt(i)) {
                int pos = array.keyAt(i);
                File file = (File) getListView().getItemAtPosition(pos);
                file.delete();
                adapter.removeAt(pos);
            }
        }
        // removeAt does not notify, so the list refreshes once after all removals.
        adapter.notifyDataSetChanged();
    }

    private void initListAdapter(boolean record) {
        // record true gives TheApp.sRoot/<puid>/Snapshot with .jpg; false gives
        // TheApp.sRoot/<puid>/Record with .mp4.
        MyFileAdapter adapter = new MyFileAdapter(TheApp.sRoot + "/" + mPuid + "/" + (record ? "Snapshot" : "Record"),
                record ? ".jpg" : ".mp4");
        setListAdapter(adapter);
        // android.R.id.empty is the view the list fragment shows when the adapter has no rows, so
        // its text names which kind of file is missing.
        TextView empty = (TextView) getView().findViewById(android.R.id.empty);
        empty.setText(getString(record ? R.string.not_snap_shot_yet : R.string.not_record_yet));
    }

    public void setSelected(boolean selected) {

    }


    /**
     * Holds the matching files found once in the constructor. Files added later do not appear
     * until a new adapter is made, and deletions are mirrored through removeAt. Each row shows a
     * thumbnail, the name, the modified time and a selection marker.
     */
    public class MyFileAdapter extends BaseAdapter {

        File mRoot = null;
        /**
         * Null when listFiles fails, for example when the folder does not exist; getCount then
         * reports 0, so getItem is never reached. The order is whatever listFiles returns.
         */
        File[] mSubFiles;
        SimpleDateFormat sdformat = new SimpleDateFormat("yy-MM-dd HH:mm");
        int mImgHeight;

        public MyFileAdapter(String rootPath, String suffix) {
            mRoot = new File(rootPath);
            // endsWith is case-sensitive, so a file ending in .JPG is not listed.
            mSubFiles = mRoot.listFiles((dir, name) -> name.endsWith(suffix));
            mImgHeight = getResources().getDimensionPixelSize(R.dimen.camera_item_image_thumb_height);
        }

        @Override
        public int getCount() {
            return mSubFiles == null ? 0 : mSubFiles.length;
        }

        @Override
        public Object getItem(int position) {
            return mSubFiles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // newItem tells initViewByFile that a freshly inflated row has no thumbnail task in
            // its tag to cancel.
            boolean newItem = false;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.local_file_item, parent, false);
                newItem = true;
            }
            initViewByFile((File) getItem(position), convertView, newItem);
            // The marker is set from the list's checked state on every bind, so a recycled row
            // never keeps another row's marker.
            ImageView imageView = (ImageView) convertView.findViewById(R.id.item_divider);
            if (getListView().isItemChecked(position))
                imageView.setImageResource(R.drawable.sel_on);
            else {
                imageView.setImageResource(android.R.color.transparent);
            }
            return convertView;
        }

        private void initViewByFile(File file, View convertView, boolean newItem) {
            if (!newItem) {
                // cancel the thumbnail task still bound to the recycled view
                AsyncTask task = (AsyncTask) convertView.getTag();
                if (task != null) {
                    task.cancel(true);
                }
            }
            ImageView image = convertView.findViewById(R.id.item_file_image);
            // The returned task is kept as the row's tag so the next rebind of this view can
            // cancel it.
            AsyncTask task = TheApp.showThumbnail(image, file.getPath(), mImgHeight);
            convertView.setTag(task);
            TextView name = convertView.findViewById(R.id.item_file_name);
            TextView time = convertView.findViewById(R.id.item_file_time);
            name.setText(file.getName());
            time.setText(sdformat.format(file.lastModified()));
        }

        /**
         * Rebuilds mSubFiles without the file at position; an index outside the array throws
         * IndexOutOfBoundsException. The caller must notify the list afterwards.
         */
        public void removeAt(int position) {
            List<File> files = new ArrayList<>();
            for (File e : mSubFiles) {
                files.add(e);
            }
            files.remove(position);
            mSubFiles = new File[files.size()];
            files.toArray(mSubFiles);
        }
    }
}
