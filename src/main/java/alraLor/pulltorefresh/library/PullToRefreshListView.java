package alraLor.pulltorefresh.library;

import alraLor.pulltorefresh.library.internal.EmptyViewMethodAccessor;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * PullToRefreshBase around a ListView. The ListView gets the id android.R.id.list, so a
 * ListActivity whose layout holds this widget uses it as its list.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// the list takes the ListView attributes written on the widget (divider, cache colour ...)
		ListView lv = new InternalListView(context, attrs);
		// but not the widget's visibility: the widget itself is shown and hidden
		lv.setVisibility(View.VISIBLE);
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView lv = getRefreshableView();
		int count = lv.getCount();
		if (count == 0)
			return true;
		View last = lv.getChildAt(lv.getChildCount() - 1);
		return lv.getLastVisiblePosition() == count - 1 && last != null
				&& last.getBottom() <= lv.getHeight() - lv.getPaddingBottom();
	}

	/**
	 * Puts the empty view over the list, inside this widget, so the footer stays in
	 * place while the list shows it.
	 */
	public void setEmptyView(View emptyView) {
		ViewParent parent = emptyView == null ? null : emptyView.getParent();
		if (parent != refreshableViewHolder) {
			if (parent instanceof ViewGroup)
				((ViewGroup) parent).removeView(emptyView);
			if (emptyView != null)
				refreshableViewHolder.addView(emptyView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT));
		}
		((EmptyViewMethodAccessor) getRefreshableView()).setEmptyViewInternal(emptyView);
	}

	private class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}

}
