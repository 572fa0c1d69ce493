package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Stand-in for ActionBar-PullToRefresh (no registry serves it): told when the user has pulled a
 * pullable view far enough to refresh.
 */
public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
