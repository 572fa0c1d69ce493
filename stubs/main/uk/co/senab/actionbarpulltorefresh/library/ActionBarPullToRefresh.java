package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Stand-in for ActionBar-PullToRefresh's entry point (no registry serves it): puts a
 * PullToRefreshLayout around the children of a view group and tells it which of them may be pulled.
 */
public final class ActionBarPullToRefresh {
    private ActionBarPullToRefresh() {
    }

    public static SetupWizard from(Activity activity) {
        // The activity is ignored here; the library uses it to show its header over the action
        // bar.
        return new SetupWizard();
    }

    /** Collects the setup, then applies it in setup(). */
    public static final class SetupWizard {
        private ViewGroup mViewGroup;
        private int[] mPullableIds = {};
        private OnRefreshListener mListener;

        public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
            mViewGroup = viewGroup;
            return this;
        }

        public SetupWizard theseChildrenArePullable(int... viewIds) {
            mPullableIds = viewIds;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        /** Moves the view group's children into the layout and puts the layout in their place. */
        public void setup(PullToRefreshLayout layout) {
            if (mViewGroup != null) {
                while (mViewGroup.getChildCount() > 0) {
                    View child = mViewGroup.getChildAt(0);
                    ViewGroup.LayoutParams lp = child.getLayoutParams();
                    mViewGroup.removeViewAt(0);
                    layout.addView(child, lp);
                }
                mViewGroup.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            layout.setUp(mPullableIds, mListener);
        }
    }
}
