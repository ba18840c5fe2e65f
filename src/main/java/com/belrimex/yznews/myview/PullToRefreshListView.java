/*
 * A ListView whose row 0 is a pull-down header, kept hidden by a negative top padding, and whose
 * footer holds a button. Touch events record a start height once the list shows its top row. Later
 * moves halve the drag distance, lower the header by that much, and switch between a pull state
 * and a release state by comparing against the header's measured height. Lifting the finger in the
 * release state enters refreshing and calls the listener, which must later call onRefreshComplete
 * to hide the header again. That call also stores the time under the current fid, in a static map
 * that all instances share.
 */
package com.belrimex.yznews.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrimex.yznews.main.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 下拉刷新列表：位置 0 为下拉刷新头部，尾部为“加载更多”按钮
 */
public class PullToRefreshListView extends ListView {

	/**
	 * The state goes from DONE to PULL_TO_REFRESH or RELEASE_TO_REFRESH, then to REFRESHING, and
	 * back to DONE; only changeHeaderView assigns the state field.
	 */
	private static final int DONE = 0; // 空闲
	private static final int PULL_TO_REFRESH = 1; // 下拉中
	private static final int RELEASE_TO_REFRESH = 2; // 松开即刷新
	private static final int REFRESHING = 3; // 刷新中
	private static final int RATIO = 2; // 手指移动距离与头部移动距离之比

	/** 各列表（按fid）的最近更新时间 */
	private static HashMap<String, String> lastUpdateMap = new HashMap<String, String>();

	/**
	 * Public so the owner can attach its own click handling; nothing in this class sets a listener
	 * on it.
	 */
	public Button loadingbtn; // 加载更多按钮

	private View headView; // 头部
	private ImageView arrowImageView; // 箭头
	private ProgressBar progressBar; // 进度条
	private TextView tipsTextView; // 提示
	private TextView lastUpdatedTextView; // 最近更新时间
	/**
	 * Measured once in init; serves both as the hidden offset and as the drag distance that arms a
	 * refresh.
	 */
	private int headContentHeight; // 头部高度
	private int state = DONE;
	/**
	 * True only while a gesture has a valid startY; ACTION_UP and ACTION_CANCEL clear it, so each
	 * gesture records afresh.
	 */
	private boolean isRecorded = false; // 是否已记录起始位置
	private int startY;
	/**
	 * The key for lastUpdateMap; setFid turns a null argument into this same default.
	 */
	private String fid = "";
	/**
	 * When no listener is set, releasing completes the refresh at once.
	 */
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The header is inflated with a null parent, so it has no layout params until it is added;
		// measureView copes with that.
		headView = inflater.inflate(R.layout.head_pulltorefresh, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		// The header has not been laid out yet, so it must be measured explicitly; otherwise its
		// measured height would read 0 and the header would not be hidden.
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		// A top padding equal to minus the header's height pushes all of its content above the
		// list's top edge.
		headView.setPadding(0, -headContentHeight, 0, 0); // 隐藏头部
		// Not selectable, and it takes position 0, so adapter items start at position 1 in this
		// list's item callbacks.
		addHeaderView(headView, null, false);

		View footView = inflater.inflate(R.layout.foot_loadingview, null);
		loadingbtn = (Button) footView.findViewById(R.id.load_btn);
		addFooterView(footView, null, false);

		// Sets the initial arrow, progress bar and tip text; the padding is set again to the same
		// hidden value.
		changeHeaderView(DONE);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * 记住当前是哪个列表，并显示它的最近更新时间
	 */
	public void setFid(String fid) {
		// Shows at once whatever time was recorded for this fid by any instance, or hides the line
		// if none was recorded.
		this.fid = (fid == null) ? "" : fid;
		showLastUpdated();
	}

	/**
	 * 刷新完成：记录更新时间并回到空闲状态
	 */
	public void onRefreshComplete() {
		// The time is stored under the fid current at completion, so changing the fid during a
		// refresh files the time under the new one.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
		lastUpdateMap.put(fid, time);
		showLastUpdated();
		changeHeaderView(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Position 0 is the header, so a start height is recorded only when the list is
			// scrolled to its very top.
			if (getFirstVisiblePosition() == 0) {
				isRecorded = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A gesture that began while the list was scrolled can reach the top during the move;
			// the start height is taken from that moment.
			if (!isRecorded && getFirstVisiblePosition() == 0) {
				isRecorded = true;
				startY = y;
			}
			if (isRecorded && state != REFRESHING) {
				// Example: a finger 300 px below startY gives dy 150; with a header height of 100
				// the top padding becomes 50 and the state RELEASE_TO_REFRESH. At 120 px, dy is
				// 60, the padding is -40 and the state PULL_TO_REFRESH.
				int dy = (y - startY) / RATIO;
				// Dragging back above the start point, or scrolling the header away, drops back to
				// DONE, which hides the header again.
				if (dy <= 0 || getFirstVisiblePosition() != 0) {
					if (state != DONE) {
						changeHeaderView(DONE);
					}
				} else {
					headView.setPadding(0, dy - headContentHeight, 0, 0);
					int newState = dy >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					// The header views change only on a transition, not on every move event.
					if (newState != state) {
						changeHeaderView(newState);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// ACTION_CANCEL never starts a refresh, even when the state is RELEASE_TO_REFRESH.
			if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				changeHeaderView(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				} else {
					onRefreshComplete();
				}
			} else if (state != REFRESHING) {
				changeHeaderView(DONE);
			}
			isRecorded = false;
			break;
		default:
			break;
		}
		// Every event still reaches ListView's own handling, so normal scrolling works alongside
		// the header drag.
		return super.onTouchEvent(event);
	}

	// 按状态更新头部
	private void changeHeaderView(int newState) {
		state = newState;
		switch (newState) {
		case PULL_TO_REFRESH:
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			// The arrow is turned 180 degrees once the drag is long enough to release.
			arrowImageView.setRotation(newState == RELEASE_TO_REFRESH ? 180 : 0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(newState == RELEASE_TO_REFRESH ? "松开刷新" : "下拉刷新");
			break;
		case REFRESHING:
			// A zero padding shows the whole header while the refresh runs.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在刷新…");
			break;
		default:
			// DONE and any unknown value fall through to here, hiding the header and resetting the
			// arrow.
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		}
	}

	private void showLastUpdated() {
		String time = lastUpdateMap.get(fid);
		// No time recorded for this fid hides the line rather than showing an empty label.
		if (time == null) {
			lastUpdatedTextView.setVisibility(View.GONE);
		} else {
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setText("最近更新：" + time);
		}
	}

	// 测量头部高度
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A parent spec of 0 is UNSPECIFIED with size 0, so the width is left unconstrained unless
		// the params give an exact width.
		int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int heightSpec;
		// An exact height from the params is kept; otherwise UNSPECIFIED lets the header report
		// its natural height.
		if (p.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(widthSpec, heightSpec);
	}
}
