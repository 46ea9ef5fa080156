package alraLor.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import alraLor.helper.MemoryHelper;

/**
 * The "view more" tab of InvDetailView. It only hosts ImageGridFragment, which reads the record
 * from InvDetailView.inv and needs a support FragmentActivity for its image cache.
 */
public class InvDetailViewMore extends FragmentActivity
{
	private static final String TAG = "ImageGridFragment";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.inv_detail_more);

		// A fragment restored by the fragment manager is kept, so the grid is not added twice.
		if(getSupportFragmentManager().findFragmentByTag(TAG) == null)
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.content, new ImageGridFragment(), TAG);
			ft.commit();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.content));
	}

	@Override
	public void onBackPressed()
	{
		// As a tab content activity, Back is handed to the parent InvDetailView.
		getParent().onBackPressed();
	}
}
