/*
 * A FrameLayout that wraps one child view made by the subclass and turns a downward drag from that
 * child's top into a refresh callback. On touch down it records the Y position and asks
 * isReadyForPull once. On a move more than the touch slop downward it intercepts the gesture from
 * the child. On release more than the threshold below the start it calls the listener. No header
 * or animation is drawn.
 */
package com.qh.zhaiguanjia.utils.pdrwebview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 下拉刷新控件：包含一个可刷新的视图，在视图顶部向下拉过阈值后松开即刷新
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {
	// 下拉超过此距离（dp）松开才刷新
	private static final int PULL_DISTANCE_DP = 60;

	private T mRefreshableView;
	private OnRefreshListener mOnRefreshListener;
	private int mTouchSlop;
	private int mThreshold;
	private float mDownY;
	private boolean mReadyForPull;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Converts 60 dp to pixels, truncating. For example, density 2.0 gives 120 px and density
		// 1.5 gives 90 px.
		mThreshold = (int) (PULL_DISTANCE_DP * getResources().getDisplayMetrics().density);
		// Called from this constructor, so it runs before the subclass constructor body: a
		// subclass must not rely on its own fields inside createRefreshableView.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** 由子类创建可刷新的视图 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 可刷新的视图是否已滚动到顶部 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			// Decided once per gesture, at touch down; scrolling during the gesture does not
			// change it.
			mReadyForPull = isReadyForPull();
			break;
		case MotionEvent.ACTION_MOVE:
			// 在顶部向下拉：由本控件接管，不再交给可刷新的视图
			return mReadyForPull && ev.getY() - mDownY > mTouchSlop;
		}
		// Other actions, and moves that are upward or within the slop, stay with the child.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A refresh needs a gesture that began at the top and a release farther below the start
		// than mThreshold. With a 120 px threshold, releasing 100 px below does nothing and
		// releasing 130 px below refreshes. Returning mReadyForPull consumes the events only for
		// gestures that began at the top.
		if (ev.getAction() == MotionEvent.ACTION_UP && mReadyForPull
				&& ev.getY() - mDownY > mThreshold && mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
		return mReadyForPull;
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
