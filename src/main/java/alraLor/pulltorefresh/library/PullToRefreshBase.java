package alraLor.pulltorefresh.library;

import alraLor.activities.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A vertical layout holding a scrollable view above a footer made from
 * R.layout.pull_to_refresh_header. The footer is kept just below the visible area by negative
 * padding; a pull up from the bottom scrolls this layout so it comes into view, and releasing it
 * past its full height calls OnRefreshListener.onRefresh().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener {

		public void onRefresh();

	}

	// the content moves by half the distance the finger travels
	private static final float FRICTION = 2.0f;

	private static final int STATE_RESET = 0;
	private static final int STATE_PULLING = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	private int state = STATE_RESET;
	private boolean beingDragged = false;
	private float startY;
	private int touchSlop;

	private T refreshableView;
	protected FrameLayout refreshableViewHolder;
	private LoadingView footer;

	private OnRefreshListener onRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		refreshableView = createRefreshableView(context, attrs);
		refreshableViewHolder = new FrameLayout(context);
		refreshableViewHolder.addView(refreshableView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		addView(refreshableViewHolder, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1.0f));
		footer = new LoadingView(context, this, R.drawable.pulltorefresh_up_arrow, R.drawable.pulltorefresh_down_arrow);
		addView(footer.layout);
		footer.layout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		footer.height = footer.layout.getMeasuredHeight();

		// footer below the bottom edge
		setPadding(0, 0, 0, -footer.height);
	}

	/**
	 * Makes the view that is scrolled and pulled.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * Whether the view shows its last row at its bottom edge, so an upward move is a pull.
	 */
	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/**
	 * Ends the refreshing state started by a pull: hides the footer again.
	 */
	public final void onRefreshComplete() {
		if (state != STATE_RESET)
			resetFooter();
	}

	/**
	 * Watches every touch event before the children get it (a ListView that is scrolling forbids
	 * its parent to intercept), so a list scrolled to its end and then dragged further in the same
	 * gesture turns into a pull.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (state == STATE_REFRESHING || !isEnabled())
			return super.dispatchTouchEvent(event);

		float y = event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			beingDragged = false;
			startY = y;
			super.dispatchTouchEvent(event);
			// keep receiving this gesture even when no child wants it
			return true;

		case MotionEvent.ACTION_MOVE:
			if (!beingDragged) {
				float dy = y - startY;
				if (dy < 0 && isReadyForPullUp()) {
					if (-dy > touchSlop)
						startPull(event, y);
				} else {
					// the list scrolls: a pull is measured from where it stops
					startY = y;
				}
				if (!beingDragged)
					return super.dispatchTouchEvent(event);
			}
			pullTo(y);
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!beingDragged)
				return super.dispatchTouchEvent(event);
			beingDragged = false;
			if (state == STATE_RELEASE_TO_REFRESH)
				setRefreshing();
			else
				resetFooter();
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	private void startPull(MotionEvent event, float y) {
		beingDragged = true;
		startY = y;
		// the children lose the rest of this gesture
		MotionEvent cancel = MotionEvent.obtain(event);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}

	private void pullTo(float y) {
		int distance = Math.round((startY - y) / FRICTION);
		if (distance < 0)
			distance = 0;
		scrollTo(0, distance);

		int newState = distance == 0 ? STATE_RESET : distance >= footer.height ? STATE_RELEASE_TO_REFRESH
				: STATE_PULLING;
		if (newState != state) {
			state = newState;
			if (state == STATE_RELEASE_TO_REFRESH)
				footer.showReleaseToRefresh();
			else
				footer.showPull();
		}
	}

	private void setRefreshing() {
		state = STATE_REFRESHING;
		footer.showRefreshing();
		scrollTo(0, footer.height);
		if (onRefreshListener != null)
			onRefreshListener.onRefresh();
	}

	private void resetFooter() {
		state = STATE_RESET;
		beingDragged = false;
		scrollTo(0, 0);
		footer.showPull();
	}

	/**
	 * One pull_to_refresh_header: the arrow points the way to pull, and is swapped for the
	 * other arrow once releasing would refresh.
	 */
	private static class LoadingView {
		final View layout;
		final TextView text;
		final ImageView image;
		final ProgressBar progress;
		final int pullArrow;
		final int releaseArrow;
		// how far it has to be pulled into view before a release refreshes
		int height;

		LoadingView(Context context, LinearLayout parent, int pullArrow, int releaseArrow) {
			layout = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, parent, false);
			text = (TextView) layout.findViewById(R.id.pull_to_refresh_text);
			image = (ImageView) layout.findViewById(R.id.pull_to_refresh_image);
			progress = (ProgressBar) layout.findViewById(R.id.pull_to_refresh_progress);
			this.pullArrow = pullArrow;
			this.releaseArrow = releaseArrow;
			showPull();
		}

		void showPull() {
			text.setText(R.string.pull_to_refresh_pull_label);
			image.setImageResource(pullArrow);
			image.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}

		void showReleaseToRefresh() {
			text.setText(R.string.pull_to_refresh_release_label);
			image.setImageResource(releaseArrow);
		}

		void showRefreshing() {
			text.setText(R.string.pull_to_refresh_refreshing_label);
			image.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}
	}

}
