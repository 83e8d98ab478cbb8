/*
 * A single no-argument callback, named for loading more.
 */
package com.am.lovestatus.listener;

public interface OnLoadMoreListener {

    void onLoadMore();
}
