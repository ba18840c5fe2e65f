/*
 * Runs a callback when a list stops scrolling with its last item visible, so a screen can load
 * more data on reaching the bottom. onScroll does nothing, so loading starts only when scrolling
 * settles, never during a fling.
 */
package com.belrimex.yznews.listener;

import android.widget.AbsListView;

/**
 * 滚动到底部时自动加载数据的监听器
 */
public class AutoLoadListener implements AbsListView.OnScrollListener {

	/**
	 * 自动加载回调
	 */
	public interface AutoLoadCallBack {
		void execute();
	}

	private AutoLoadCallBack mCallback;

	public AutoLoadListener(AutoLoadCallBack callback) {
		this.mCallback = callback;
	}

	/**
	 * An empty list never triggers this. The callback fires again each time scrolling settles at
	 * the bottom, so keeping loads from repeating is up to the callback.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停止滚动且最后一项可见时加载
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getCount() > 0
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			// A null callback turns the listener into a no-op.
			if (mCallback != null) {
				mCallback.execute();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
