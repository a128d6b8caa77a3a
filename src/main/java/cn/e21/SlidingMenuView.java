/*
 * Pages its children sideways by scrolling itself: child i sits at i widths, and screen n shows at
 * scrollX of n widths. A drag that passes the touch slop is taken from the children, followed in
 * onTouchEvent and, on release, handed to snapToScreen, whose Scroller computeScroll steps frame
 * by frame.
 */
package cn.e21;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, one screen wide each: screen 0 is the left menu, screen 1 the
 * body. It opens on the body. A sideways drag moves it with the finger and, on release, snaps to
 * the nearer screen.
 */
public class SlidingMenuView extends ViewGroup {

	private Scroller mScroller;
	private int mCurScreen = 1;
	private int mTouchSlop;
	private float mLastMotionX;
	private boolean mDragging;

	public SlidingMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		if (changed) {
			// Only when size or position changes, to keep the current screen in view: width 480 on
			// screen 1 gives scrollX 480.
			scrollTo(mCurScreen * width, 0);
		}
	}

	public void snapToScreen(int whichScreen) {
		mCurScreen = whichScreen;
		int delta = whichScreen * getWidth() - getScrollX();
		// One millisecond per pixel: going from scrollX 120 to screen 0, a delta of -120, takes
		// 120 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		invalidate();
	}

	public int getCurrentScreen() {
		return mCurScreen;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	// 横向拖动超过触摸阈值时由本视图接管事件
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			mDragging = Math.abs(ev.getX() - mLastMotionX) > mTouchSlop;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int maxX = (getChildCount() - 1) * getWidth();
			// A finger moving right lowers scrollX and reveals the menu; the result is clamped to
			// the first and last screens.
			int x = getScrollX() + (int) (mLastMotionX - ev.getX());
			scrollTo(Math.max(0, Math.min(x, maxX)), 0);
			mLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Rounds to the nearer screen: width 480 and scrollX 120 give (120+240)/480 = 0, the
			// menu.
			snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			break;
		}
		return true;
	}
}
