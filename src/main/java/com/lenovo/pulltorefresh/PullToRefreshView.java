/*
 * Turns vertical drags over a list into refreshes. onInterceptTouchEvent takes over a gesture once
 * it passes the threshold at the top or end of the first AbsListView child. onTouchEvent then
 * previews the header text and, on release, calls startHeaderRefresh or startFooterRefresh. Each
 * start sets an in-progress flag that blocks repeat starts until the owner calls the matching
 * on*RefreshComplete. A running header refresh also blocks footer starts.
 */
package com.lenovo.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical layout around a list: dragging down at the top of the list shows the header and
 * starts a header refresh, dragging up at its end starts a footer refresh ("load more"). Each
 * refresh calls its listener once; the owner ends it with on*RefreshComplete().
 */
public class PullToRefreshView extends LinearLayout {

	public interface HeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	/** Second name of the header listener used by some screens. */
	public interface OnHeaderRefreshListener extends HeaderRefreshListener {
	}

	/**
	 * Footer listener, set by setOnFooterRefreshListener and called once per started footer
	 * refresh.
	 */
	public interface WidgetRefresher {
		void onFooterRefresh(PullToRefreshView view);
	}

	private static final String DEF_PULL = "Pull down to refresh";
	private static final String DEF_RELEASE = "Release to refresh";
	private static final String DEF_LOADING = "Loading...";

	private TextView mHeaderView;
	private TextView mFooterView;
	private HeaderRefreshListener mHeaderListener;
	private WidgetRefresher mFooterListener;
	private boolean mHeaderInProgress;
	private boolean mFooterInProgress;
	private boolean mHeaderEnabled = true;
	private boolean mFooterEnabled = true;
	private boolean mFooterHasMore = true;
	private String mPullText = DEF_PULL, mReleaseText = DEF_RELEASE, mLoadingText = DEF_LOADING;
	private CharSequence mLastUpdated;
	/**
	 * Gesture origin, recorded in onInterceptTouchEvent on ACTION_DOWN. onTouchEvent measures
	 * every drag distance from it, so both handlers share one starting point.
	 */
	private float mDownY;
	private final int mThreshold;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Four touch slops, e.g. 32 px for an 8 px slop. A drag past this is taken from the list;
		// past twice this (64 px in that example) the header shows the release text and a release
		// starts a header refresh.
		mThreshold = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
		mHeaderView = new TextView(context);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderView.setVisibility(View.GONE);
		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setVisibility(View.GONE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The header goes above the inflated children and the footer after them. Only this method
		// adds them, so the view must be inflated from XML for either to show.
		addView(mHeaderView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnHeaderRefreshListener(HeaderRefreshListener l) {
		mHeaderListener = l;
	}

	public void setOnFooterRefreshListener(WidgetRefresher l) {
		mFooterListener = l;
	}

	public boolean isHeaderInProgress() {
		return mHeaderInProgress;
	}

	public void setFooterHasMore(boolean hasMore) {
		mFooterHasMore = hasMore;
	}

	public void setHeaderRefreshEnabled(boolean enabled) {
		mHeaderEnabled = enabled;
	}

	public void setFooterRefreshEnabled(boolean enabled) {
		mFooterEnabled = enabled;
	}

	public void setLastUpdatedText(CharSequence text) {
		mLastUpdated = text;
	}

	/**
	 * A null pull, release or loading text keeps the current value, but lastUpdated is always
	 * replaced, so null clears it.
	 */
	public void setHeaderTexts(String pull, String release, String loading, String lastUpdated) {
		if (pull != null) mPullText = pull;
		if (release != null) mReleaseText = release;
		if (loading != null) mLoadingText = loading;
		mLastUpdated = lastUpdated;
	}

	public void resetHeaderTexts() {
		mPullText = DEF_PULL;
		mReleaseText = DEF_RELEASE;
		mLoadingText = DEF_LOADING;
		mLastUpdated = null;
	}

	/** Shows the header as loading and calls the header listener. */
	public void startHeaderRefresh() {
		// Stops a second start while a header refresh runs, and any start while the header is
		// disabled.
		if (mHeaderInProgress || !mHeaderEnabled) {
			return;
		}
		mHeaderInProgress = true;
		mHeaderView.setText(mLastUpdated == null || mLastUpdated.length() == 0 ? mLoadingText
				: mLoadingText + "\n" + mLastUpdated);
		mHeaderView.setVisibility(View.VISIBLE);
		if (mHeaderListener != null) {
			mHeaderListener.onHeaderRefresh(this);
		}
	}

	public void headerRefreshing() {
		startHeaderRefresh();
	}

	/**
	 * Must be called after each header refresh; until then further header refreshes and all footer
	 * refreshes stay blocked.
	 */
	public void onHeaderRefreshComplete() {
		mHeaderInProgress = false;
		mHeaderView.setVisibility(View.GONE);
	}

	private void startFooterRefresh() {
		// mFooterHasMore is not checked here; the touch handlers check it before calling.
		if (mFooterInProgress || mHeaderInProgress || !mFooterEnabled) {
			return;
		}
		mFooterInProgress = true;
		mFooterView.setText(mLoadingText);
		mFooterView.setVisibility(View.VISIBLE);
		if (mFooterListener != null) {
			mFooterListener.onFooterRefresh(this);
		}
	}

	public void onFooterRefreshComplete() {
		mFooterInProgress = false;
		mFooterView.setVisibility(View.GONE);
	}

	private AbsListView findList() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AbsListView) {
				return (AbsListView) getChildAt(i);
			}
		}
		return null;
	}

	private boolean listAtTop() {
		AbsListView list = findList();
		// At the top when there is no list, the list is empty, or item 0 is visible with its top
		// not above the list's top padding.
		return list == null || list.getChildCount() == 0
				|| (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
	}

	private boolean listAtBottom() {
		AbsListView list = findList();
		if (list == null || list.getChildCount() == 0) {
			return true;
		}
		int last = list.getLastVisiblePosition();
		View lastChild = list.getChildAt(list.getChildCount() - 1);
		// For example, with 20 items, last visible position 19 and a 600 px list with 10 px bottom
		// padding, this is at the end only if the last child's bottom is at most 590.
		return last >= list.getCount() - 1 && lastChild.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - mDownY;
				if (dy > mThreshold && mHeaderEnabled && listAtTop()) {
					return true;
				}
				if (dy < -mThreshold && mFooterEnabled && mFooterHasMore && listAtBottom()) {
					return true;
				}
				break;
			default:
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dy = ev.getY() - mDownY;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (dy > 0 && !mHeaderInProgress && mHeaderEnabled) {
					mHeaderView.setVisibility(View.VISIBLE);
					mHeaderView.setText(dy > mThreshold * 2 ? mReleaseText : mPullText);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// With a 32 px threshold, +70 px starts a header refresh, -40 px starts a footer
				// refresh and +50 px only hides the preview. ACTION_CANCEL is handled like a
				// release.
				if (dy > mThreshold * 2 && mHeaderEnabled) {
					startHeaderRefresh();
				} else if (dy < -mThreshold && mFooterEnabled && mFooterHasMore) {
					// Keeps the header visible if it already shows a running refresh's loading
					// text.
					if (!mHeaderInProgress) mHeaderView.setVisibility(View.GONE);
					startFooterRefresh();
				} else if (!mHeaderInProgress) {
					mHeaderView.setVisibility(View.GONE);
				}
				return true;
			default:
				return true;
		}
	}
}
