/*
 * Hosts the inventory record screen as two tabs, details and "view more". It holds the record in a
 * public static field that the tab activities and the image grid fragment read directly. When a
 * record with a non-empty id is present, it fills the stock number, make and entry date and then
 * builds the tabs. Otherwise it shows an alert and builds no tabs. Tab selection is shown only by
 * swapping background drawables.
 */
package alraLor.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import alraLor.bean.Inventory;
import alraLor.helper.AlertHelper;
import alraLor.helper.DateHelper;
import alraLor.helper.HtmlHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.TabHelper;

@SuppressWarnings("deprecation")
public class InvDetailView extends TabActivity implements TabHost.OnTabChangeListener
{
	private TabHost tabHost;
	/**
	 * Shared record for all inventory detail screens; it must be set before this activity starts.
	 * Back press clears only its images.
	 */
	public static Inventory inv;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.inv_detail_view);

		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));		
		
		// Both a missing record and a record with an empty "id" field count as not found.
		if(inv != null && !inv.fields.get("id").value.equalsIgnoreCase(""))
		{
			TextView stockNumber = (TextView)findViewById(R.id.stock_number);
			TextView name = (TextView)findViewById(R.id.inv_name);
			TextView date = (TextView)findViewById(R.id.inv_date);			
			
			if(stockNumber != null)
				stockNumber.setText(HtmlHelper.spannedString(inv.fields.get("stock_number_c").value).toString());			
			
			if (name != null)
			{
				name.setTypeface(Typeface.createFromAsset(getAssets(), "georgia.ttf"));
				name.setText(inv.fields.get("make_c").value + "  ");	
			}	
		
			if(date != null)
	            date.setText(DateHelper.toDisplay(inv.fields.get("date_entered").value) + "  ");
			setTabs();
		}
		else
		{
			AlertHelper.showAlert(this, "Error!", "Unable to Find record.", false);
		}
	}	
	
	@Override
	protected void onDestroy()
	{		
		super.onDestroy();
		// Runs after super.onDestroy on the root view, with the cleanup itself left to
		// MemoryHelper.
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}

	private void setTabs()
	{
		tabHost = getTabHost();
		Intent intent;
		TabHost.TabSpec spec;

		// Details
		intent = new Intent().setClass(this, InvDetailViewDetails.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The indicator is a blank label; each tab is identified by the background drawables set
		// in onTabChanged.
		spec = tabHost.newTabSpec("details").setIndicator(" ").setContent(intent);
		tabHost.addTab(spec);

		// View More
		intent = new Intent().setClass(this, InvDetailViewMore.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		spec = tabHost.newTabSpec("view_more").setIndicator(" ").setContent(intent);
		tabHost.addTab(spec);

		// The listener is only attached on the last line, so onTabChanged is called directly once
		// to paint the initial selection. It ignores tabId and reads the current tab instead.
		tabHost.setCurrentTab(0);
		TabHelper.setTabLayout(tabHost);
		this.onTabChanged(null);
		// Tab layout and strip removal are left to TabHelper.
		TabHelper.RemoveBottomStrip(tabHost);
		tabHost.setOnTabChangedListener(this);
	}

	@Override
	public void onTabChanged(String tabId)
	{
		// Unselect Tabs
		tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.details_tab_def));
		tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.view_more_tab_def));

		// Select only current tab
		switch (tabHost.getCurrentTab())
		{
		case 0:
			tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.details_tab_selected));
			break;
		case 1:
			tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.view_more_tab_selected));
			break;
		}
	}
	
	@Override
	public void onBackPressed()
	{ 
		// Images are dropped on leaving; inv itself stays set. With no record there are none.
		if(inv != null)
			inv.images = null;
		super.onBackPressed();
	}
}
