/*
 * Lets callers reach both the public and the internal empty-view setters of a list view.
 */
package alraLor.pulltorefresh.library.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {

	/**
	 * ListView setEmptyView.
	 */
	public void setEmptyView(View emptyView);

	/**
	 * ListView setEmptyViewInternal.
	 */
	public void setEmptyViewInternal(View emptyView);

}
