/*
 * Runs a vertical list screen whose rows come from overridable hooks: the built-in adapter
 * forwards every call to the activity's getItemCount, getItemViewType, getItemId,
 * onCreateViewHolder and onBindViewHolder. On creation, one background task loads local data and
 * hands it to doneLoadLocal on the UI thread. Then, only with a connected network, the same task
 * loads remote data and hands it to doneLoadRemote. When loadMoreAvailable returns true, scrolling
 * the final row fully into view starts a doLoadMore task for that row's id. setEmptyText drives a
 * loading/empty container whose spinner appears only after a delay and, once shown, stays up for a
 * minimum time.
 */
package com.melraro.android.handeye;

import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melraro.android.hbqt.handeye.R;

public class RecyclerActivity extends AppCompatActivity {

    /**
     * Added to mRecycler in onCreate; it is protected, so subclasses can reach it after
     * super.onCreate returns.
     */
    protected DividerItemDecoration mItemDecoration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before the findViewById calls below; an overriding layout
        // needs desc_empty_container and recycler_view, and loading_more_progress when load-more
        // is enabled.
        onSetContentView();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mProgressContainer = findViewById(R.id.desc_empty_container);
        mRecycler = findViewById(R.id.recycler_view);
        mItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        mRecycler.addItemDecoration(mItemDecoration);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecycler.setLayoutManager(layoutManager);
        mRecycler.setItemAnimator(new DefaultItemAnimator());

        // The infinite-scroll listener is attached only when a subclass overrides
        // loadMoreAvailable to return true.
        if (loadMoreAvailable()) {
            mOnScrollListener = new RecyclerView.OnScrollListener() {

                Rect mLocalVisibleRect = new Rect();

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int lastVisiblePosition = lm.findLastVisibleItemPosition();
                    // Stops unless the adapter's final item is the last visible one; NO_POSITION
                    // covers an empty list.
                    if (lastVisiblePosition == RecyclerView.NO_POSITION
                            || lastVisiblePosition != lm.getItemCount() - 1) {
                        return;
                    }
                    // Takes the last attached child as the final row, which is the bottom one in
                    // this vertical list.
                    View lastChild = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                    // getLocalVisibleRect returns false when the child is entirely clipped, so
                    // nothing loads.
                    if (!lastChild.getLocalVisibleRect(mLocalVisibleRect)) {
                        return;
                    }

                    // Loads only when the row's bottom edge is on screen: for a 120-pixel row
                    // whose visible rect ends at 80 the method returns, and at 120 it proceeds.
                    if (mLocalVisibleRect.bottom < lastChild.getHeight()) {
                        return;
                    }

                    // The final item's id, from getItemId (-1 unless overridden), is handed to
                    // doLoadMore in the background and to doneLoadMore afterwards.
                    final long itemId = mRecycler.getAdapter().getItemId(lm.getItemCount() - 1);
                    // Stored in mTask, the same field as the initial load, so onDestroy cancels
                    // whichever task was assigned last.
                    mTask = new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected Object doInBackground(Object... params) {
                            return doLoadMore(itemId, true);
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            doneLoadMore(itemId, o);
                            findViewById(R.id.loading_more_progress).setVisibility(View.GONE);
                            // Reattaches the listener removed below, so the next scroll to the
                            // bottom can start another load once these results are applied.
                            mRecycler.setOnScrollListener(mOnScrollListener);
                        }

                        @Override
                        protected void onCancelled() {
                            super.onCancelled();
                            findViewById(R.id.loading_more_progress).setVisibility(View.GONE);
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            findViewById(R.id.loading_more_progress).setVisibility(View.VISIBLE);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Detaching the listener while the task runs keeps further scroll events at
                    // the bottom from starting duplicate loads.
                    mRecycler.setOnScrollListener(null);
                }
            };
            mRecycler.setOnScrollListener(mOnScrollListener);
        }

        // The anonymous adapter holds no data of its own; every callback delegates to the
        // activity's overridable methods below.
        mRecycler.setAdapter(new RecyclerView.Adapter() {

            @Override
            public int getItemViewType(int position) {
                return RecyclerActivity.this.getItemViewType(position);
            }

            @Override
            public long getItemId(int position) {
                return RecyclerActivity.this.getItemId(position);
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return RecyclerActivity.this.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                RecyclerActivity.this.onBindViewHolder(holder, position);
            }

            @Override
            public int getItemCount() {
                return RecyclerActivity.this.getItemCount();
            }
        });


        mTask = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                // Local results reach doneLoadLocal through publishProgress, so that call runs on
                // the UI thread while this thread moves on to the network step.
                publishProgress(doLoadLocal());
                ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = conn.getActiveNetworkInfo();
                // Without a connected active network the remote step is skipped and doneLoadRemote
                // receives null.
                if (networkInfo == null || !networkInfo.isConnected()) {
                    return null;
                }
                return doLoadRemote(params);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                doneLoadLocal(values[0]);
            }

            @Override
            protected void onPostExecute(Object o) {
                // Set before doneLoadRemote, so any setEmptyText call made from it already hides
                // the spinner inside the empty view.
                mBackgroundFinished = true;
                doneLoadRemote(o);
                mTask = null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                mTask = null;
            }
        };
        // mConfirmLoading defaults to true; when it is false, no data loads and no loading text is
        // shown.
        if (mConfirmLoading) {
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // With zero items, this schedules the loading container to appear after MIN_DELAY.
            setEmptyText(getString(R.string.loading));
        }
    }

    protected void onSetContentView() {
        setContentView(R.layout.activity_list);
    }

    /**
     * The default of false keeps the load-more listener off.
     */
    protected boolean loadMoreAvailable() {
        return false;
    }

    /**
     * The default clears the empty text, which hides the loading container.
     */
    protected void doneLoadRemote(Object o) {
        setEmptyText(null);
    }

    protected void doneLoadLocal(Object o) {

    }

    protected void doneLoadMore(long itemId, Object result) {

    }

    /**
     * Runs on a background thread; its result is published to doneLoadLocal.
     */
    protected Object doLoadLocal() {
        return null;
    }

    /**
     * Runs on a background thread only when connected; the params array is empty because the task
     * is executed without arguments.
     */
    protected Object doLoadRemote(Object[] params) {
        return null;
    }

    /**
     * Runs on a background thread; the scroll listener always passes true for add2list.
     */
    protected Object doLoadMore(long id, boolean add2list) {
        return null;
    }

    @Override
    public void finish() {
        super.finish();
        // The slide animation applies to every finish, including the Up button path.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        // Cancelling with interruption makes the task deliver onCancelled instead of
        // onPostExecute, so no list callbacks run after destroy.
        if (mTask != null) {
            mTask.cancel(true);
        }
        super.onDestroy();
    }

    protected void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    }

    /**
     * -1 equals RecyclerView.NO_ID, and it is also the id doLoadMore receives unless a subclass
     * overrides this.
     */
    protected long getItemId(int position) {
        return -1;
    }

    protected int getItemViewType(int position) {
        return 0;
    }

    /**
     * RecyclerView calls this only when getItemCount reports rows, so a subclass returning a
     * positive count overrides this as well.
     */
    @NonNull
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    protected int getItemCount() {
        return 0;
    }

    protected RecyclerView mRecycler;
    private RecyclerView.OnScrollListener mOnScrollListener;
    private AsyncTask<Object, Object, Object> mTask;
    /**
     * Epoch time in milliseconds when the loading container became visible; -1 means it has not
     * been shown since the last reset.
     */
    private long mStartTime = -1;

    /**
     * Minimum time in milliseconds that the loading container stays visible once shown.
     */
    private static final int MIN_SHOW_TIME = 500;
    /**
     * Delay in milliseconds before the loading container appears, so loads shorter than this never
     * show it.
     */
    private static final int MIN_DELAY = 500;

    private boolean mPostedHide = false;
    private boolean mPostedShow = false;
    private boolean mDismissed = false;
    private View mProgressContainer;
    /**
     * Hides the container once the minimum show time has passed, clearing the posted flag and the
     * start time.
     */
    private final Runnable mDelayedHide = new Runnable() {
        public void run() {
            mPostedHide = false;
            mStartTime = -1;
            mProgressContainer.setVisibility(View.GONE);
        }
    };
    /**
     * Shows the container only if no dismiss came in during the delay, and records when it
     * appeared.
     */
    private final Runnable mDelayedShow = new Runnable() {
        public void run() {
            mPostedShow = false;
            if (!mDismissed) {
                mStartTime = System.currentTimeMillis();
                mProgressContainer.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Set when the initial task completes; after that, the spinner inside the empty view is made
     * invisible.
     */
    protected boolean mBackgroundFinished = false;
    protected boolean mConfirmLoading = true;

    protected void setEmptyText(CharSequence text) {
        // Show mode needs both non-empty text and an empty list; any other combination dismisses
        // the container.
        boolean b = !TextUtils.isEmpty(text) && getItemCount() <= 0;
        if (b) {
            // Resetting the state and dropping a pending hide starts a new show cycle; a show that
            // is already posted is not posted twice.
            mStartTime = -1;
            mDismissed = false;
            mProgressContainer.removeCallbacks(mDelayedHide);
            if (!mPostedShow) {
                mProgressContainer.postDelayed(mDelayedShow, MIN_DELAY);
                mPostedShow = true;
            }
        } else {
            mDismissed = true;
            mProgressContainer.removeCallbacks(mDelayedShow);
            // When mStartTime is -1, diff is the current epoch time plus one, so the first test
            // alone already holds.
            long diff = System.currentTimeMillis() - mStartTime;
            if (diff >= MIN_SHOW_TIME || mStartTime == -1) {
                // The progress spinner has been shown long enough
                // OR was not shown yet. If it wasn't shown yet,
                // it will just never be shown.
                mProgressContainer.setVisibility(View.GONE);
            } else {
                // The progress spinner is shown, but not long enough,
                // so put a delayed message in to hide it when its been
                // shown long enough.
                if (!mPostedHide) {
                    // Example: if the container was shown 200 ms ago, the hide is posted 300 ms
                    // later.
                    mProgressContainer.postDelayed(mDelayedHide, MIN_SHOW_TIME - diff);
                    mPostedHide = true;
                }
            }
        }

        // Null or empty text only updates the container's visibility and leaves the text view
        // untouched.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        TextView emptyView = mProgressContainer.findViewById(android.R.id.empty);

        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(text);
        // The text view stays visible only in show mode; when rows are present it is gone even
        // though its text was updated.
        emptyView.setVisibility(b ? View.VISIBLE : View.GONE);
        if (mBackgroundFinished) {
            mProgressContainer.findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
        } else {
            mProgressContainer.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The Up arrow enabled in onCreate finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
