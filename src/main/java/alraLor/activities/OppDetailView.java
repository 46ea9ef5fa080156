/*
 * Shows one opportunity, taken from the static opp field, as a header with a row of tabs, and lets
 * the user start related records or change the driver license image. onCreate fills the header on
 * the main thread, starts an AsyncTask for the image and a plain thread that runs loadData.
 * loadData posts back through the handler to setTabs, which adds the co-buyer and trade-ins tabs
 * only when those loads gave a non-null object. Tab backgrounds are painted by position, so
 * onTabChanged and checkCbTrd rely on totalTabs matching the tabs actually added. A picked or
 * captured image flows from onActivityResult into saveAndUploadLicenseImg on a worker thread,
 * which reports back through the handler, and the static fields are cleared only in onBackPressed.
 */
package alraLor.activities;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import alraLor.bean.Appointment;
import alraLor.bean.Call;
import alraLor.bean.Case;
import alraLor.bean.CoBuyer;
import alraLor.bean.Contact;
import alraLor.bean.Note;
import alraLor.bean.Opportunity;
import alraLor.bean.SugarBean;
import alraLor.bean.Task;
import alraLor.bean.TradeIns;
import alraLor.bean.UserPreferences;
import alraLor.helper.AlertHelper;
import alraLor.helper.ConnectionHelper;
import alraLor.helper.ImageCacheHelper;
import alraLor.helper.ImageDownloader;
import alraLor.helper.MemoryHelper;
import alraLor.helper.StartActivityForResultHelper;
import alraLor.helper.TabHelper;
import alraLor.helper.UploadHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class OppDetailView extends TabActivity implements TabHost.OnTabChangeListener
{
	/**
	 * Public static so the screen that opens this activity sets opp before starting it, and
	 * refreshViews can start a fresh instance that reads the same record; onCreate shows an error
	 * alert instead of the header when opp is null or has an empty id.
	 */
	public static Opportunity 	opp 			= null;
	/**
	 * Written by loadData on a worker thread and read by setTabs and checkCbTrd on the main
	 * thread; when null there is no co-buyer tab, and checkCbTrd then treats index 1 as the
	 * trade-ins tab.
	 */
	public static CoBuyer 		cb 				= null;
	/**
	 * Written by loadData; when null, whether from the load or a failure, setTabs adds no
	 * trade-ins tab.
	 */
	public static TradeIns 		trd 			= null;
	/**
	 * Filled by loadData; unlike cb and trd it is not reset when the history load fails, so it
	 * keeps whatever it held before.
	 */
	public static SugarBean[] 	historyList 	= null;
	
	private TabHost tabHost;
	/**
	 * Counts added tabs, starting at 1 for the details tab; setTabs raises it for co-buyer,
	 * trade-ins and history, so afterwards it is 2, 3 or 4. Example: a co-buyer but no trade-ins
	 * gives 1 + 1 + 1 = 3.
	 */
	private int totalTabs 			= 1;
	/**
	 * Created with the activity on the main thread, so runnables posted from the loader and upload
	 * threads run where views may be touched.
	 */
	private Handler handler 		= new Handler();
	private ImageView img;
	private ProgressBar imgProgress;
	/**
	 * Set in onActivityResult; saveAndUploadLicenseImg reads it to reload a null bitmap and to
	 * name the camera file it deletes.
	 */
	private Uri selectedImageLocation;
	/**
	 * The scaled bitmap handed from onActivityResult to saveAndUploadLicenseImg; a successful
	 * contact save makes it opp.primaryImg.
	 */
	private Bitmap oppImage;
	/**
	 * Shared by the initial load and the image upload; onDestroy dismisses it, and the posted
	 * runnables return early when it is no longer showing.
	 */
	private ProgressDialog dialog;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opp_detail_view);
        // Stays visible until the runnable posted by loadData builds the tabs, or until the error
        // branch below dismisses it.
        this.dialog = ProgressDialog.show(this, null, "Loading...");
 
		// Load the fonts
		TextView title = (TextView)findViewById(R.id.title);
		title.setTypeface(Typeface.createFromAsset(getAssets(), "Swiss721SWA.ttf"));
		
		// Check if the opportunity object is found
		if(opp != null && !opp.fields.get("id").value.equalsIgnoreCase(""))
		{
			opp.relatedContact = new Contact(this);
			// updateEmptyContactFields runs only after a successful retrieve by contact_id4_c; a
			// failure is just logged, and the header then uses the opportunity's fields as they
			// are.
			try 	{ opp.relatedContact.retrieve(opp.fields.get("contact_id4_c").value); opp.updateEmptyContactFields(); }
			catch(Exception e) { AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage()); }
			
			img = (ImageView)findViewById(R.id.opp_img);
			imgProgress = (ProgressBar)findViewById(R.id.img_progress);
			TextView contact = (TextView)findViewById(R.id.opp_contact_name);
			TextView saleStage = (TextView)findViewById(R.id.opp_sales_stage);
			TextView emailId = (TextView)findViewById(R.id.opp_email_id);
			TextView user = (TextView)findViewById(R.id.opp_username);
			TextView type = (TextView)findViewById(R.id.opp_type);

			// The name falls back in two steps: with first and last name both blank it shows
			// contactname_c if that is non-blank, else leaves the view's text alone; with either
			// present it joins them, so first "Ann" and a blank last name give "Ann ".
			if(contact != null)
			{			
				// Set data
			    if(opp.fields.get("firstname_c").value.trim().equalsIgnoreCase("") && 
			    		opp.fields.get("lastname_c").value.trim().equalsIgnoreCase(""))
			    {
			    	if(!opp.fields.get("contactname_c").value.trim().equalsIgnoreCase(""))
			    		contact.setText(opp.fields.get("contactname_c").value);
			    }
			    else
			    	contact.setText(opp.fields.get("firstname_c").value+" "+opp.fields.get("lastname_c").value);
			}
			
			if(saleStage != null)
			{
				saleStage.setTypeface(Typeface.createFromAsset(this.getAssets(), "georgia.ttf"));
				saleStage.setText(opp.fields.get("sales_stage").value+"  ");
			}
			
			if(emailId != null)
			{
				if(!opp.fields.get("email_c").value.equalsIgnoreCase(""))
					emailId.setText(" \n"+opp.fields.get("email_c").value+"  ");
				emailId.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						sendEmail();
					}
				});
			}
			
			if(user != null)
			{
				user.setText(opp.fields.get("assigned_user_name").value+"  ");
			}
			
			if(type != null)
			{
				type.setText(opp.fields.get("contacttype_c").value);	
			}
			
			// Download image
			downloadLicenseImg();
			
		    // Invoke the loader
			new Thread(new Runnable(){public void run(){loadData();}}).start();
		}
		else
		{
			// No tabs are built on this path and the loader never starts.
			dialog.dismiss();
			AlertHelper.showAlert(this, "Error!", "Unable to Find record.", false);
		}
	}

    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Dismissing here also makes the pending runnables from loadData and
    	// saveAndUploadLicenseImg return without touching views, since both check isShowing first.
    	dialog.dismiss();
    	MemoryHelper.cleanMemory(findViewById(R.id.rootView));
    }
    
    
	/**
	 * Load data form server and populate tabs
	 */
	public void loadData()
	{
		// Collects one line per failed load; each load has its own try, so a co-buyer failure
		// still lets trade-ins and history load.
		String error = "";
		
		// Load co-buyer
		try { cb = opp.getCoBuyer(); }
		catch(Exception e) 
		{ 
			// Reset so a failed load drops the tab rather than showing a record left over from an
			// earlier opportunity.
			cb = null;
			error += "Co-Buyer Error --> "+e.getClass().getCanonicalName()+": "+e.getMessage()+"\n";
		}
		
		// Load trade-ins
		try { trd = opp.getTradeIns(); }
		catch(Exception e) 
		{ 
			trd = null;
			error += "Trade-Ins Error --> "+e.getClass().getCanonicalName()+": "+e.getMessage()+"\n";
		}
		
		// Load history
		try { historyList = opp.getHistory(); }
		catch(Exception e) 
		{ error += "History Error --> "+e.getClass().getCanonicalName()+": "+e.getMessage(); }
		
		// Copied to a final local so the anonymous runnable can capture it.
		final String msg = error;
		
		// Show alert if any
		this.handler.post(new Runnable(){
			public void run(){
				// A screen destroyed meanwhile (onDestroy closed the dialog) builds nothing.
				if(!dialog.isShowing()) return;
				// Tabs are built before the dialog closes, and any collected error is then shown
				// over them.
				setTabs();
				dialog.dismiss();
				if(!msg.trim().equalsIgnoreCase("")) 
				{
					AlertHelper.showAlert(OppDetailView.this, "Error!", msg, true);
				}
			}
		});	
	}
    
	
	/**
	 * Set and load tabs with data
	 */
	private void setTabs()
	{
		// Add the overview tab
	    tabHost = getTabHost();
        Intent intent;
        TabHost.TabSpec spec;
		// Details is added first on every path, so index 0 is the details tab in every layout
		// onTabChanged handles.
		intent = new Intent().setClass(this, OppDetailViewDetails.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("details").setIndicator(" ").setContent(intent);
        tabHost.addTab(spec);
        
		// Check if co-buyer tab is required
		if(cb != null)
		{
			// Create the intent and specs
			intent = new Intent().setClass(this, OppDetailViewCoBuyer.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			spec = tabHost.newTabSpec("co_buyer").setIndicator(" ").setContent(intent);
			tabHost.addTab(spec);	
			// Tab order is details, co-buyer, trade-ins, history; the painting code maps totalTabs
			// to indexes using this order.
			totalTabs++;
		}
		
		// Check if trade ins tab is required
		if(trd != null)
		{
			// Create the intent and specs
			intent = new Intent().setClass(this, OppDetailViewTradeIns.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			spec = tabHost.newTabSpec("trade-ins").setIndicator(" ").setContent(intent);
			tabHost.addTab(spec);
			totalTabs++;
		}
		
		// Add the History tab
		intent = new Intent().setClass(this, OppDetailViewHistory.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("history").setIndicator(" ").setContent(intent);
        tabHost.addTab(spec);
        // History is added last, so its index is totalTabs - 1, matching the history switch in
        // onTabChanged.
        totalTabs++;
        
        // Set defaults
        tabHost.setCurrentTab(0);
        TabHelper.setTabLayout(tabHost);
        // Called directly to paint the first backgrounds before the listener is attached below;
        // tabId is never read, so null is accepted.
        onTabChanged(null);
        TabHelper.RemoveBottomStrip(tabHost);
		tabHost.setOnTabChangedListener(this);
	}
	
	
	/* (non-Javadoc)
	 * @see android.widget.TabHost.OnTabChangeListener#onTabChanged(java.lang.String)
	 */
	@Override
	public void onTabChanged(String tabId) 
	{
		// Set everything on the tab to unselected states first;
		tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.details_tab_def));
		
		// Check the state of the optional tabs (Co-Buyer)
		if(totalTabs > 2) //A co-buyer exists	
			checkCbTrd(1, 0);
		
		// Set the trade ins tab
		if(totalTabs > 3)	
			tabHost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.trade_ins_tab_def));
		
		// Set the history tab
		switch(totalTabs)
		{
			// Each tab is first reset to its default drawable and the current one is then painted
			// selected. Index 1 is an optional tab when totalTabs is over 2, and index 2 is
			// trade-ins only when it is over 3. Example: totalTabs 3 with only trade-ins puts
			// trade-ins at 1 and history at 2, so index 2 gets the history drawable here.
			case 2: tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.history_tab_def)); break;
			case 3: tabHost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.history_tab_def)); break;
			case 4: tabHost.getTabWidget().getChildAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.history_tab_def));	break;
		}
		
		// Set the selected tab
		switch (tabHost.getCurrentTab())
		{
			// Index 0 is the details tab in every layout.
			case 0: tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.details_tab_selected)); break;
			case 1: 
				switch (totalTabs)
				{
					case 2: tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.history_tab_selected));break;
					// With three tabs index 1 holds either co-buyer or trade-ins, so checkCbTrd
					// decides from cb.
					case 3: checkCbTrd(1, 1);break;
					// With four tabs both optional tabs exist, co-buyer at 1 and trade-ins at 2.
					case 4: tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.co_buyer_tab_selected)); break;
				}break;
			case 2: 
				switch (totalTabs)
				{
					case 3: tabHost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.history_tab_selected)); break;
					case 4: tabHost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.trade_ins_tab_selected)); break;
				}break;
			case 3: tabHost.getTabWidget().getChildAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.history_tab_selected)); break;
		}
	}
	
	
	/**
	 * Set either the trades in tab or co-buyer states
	 * @param tabIndex
	 * @param state
	 */
	public void checkCbTrd(int tabIndex, int state)
	{
		// Decides which optional tab sits at tabIndex from cb alone: non-null means co-buyer,
		// otherwise trade-ins. State 0 paints the default drawable and 1 the selected one; any
		// other value changes nothing.
		if(cb != null) //Co-buyer exists
		{
			switch (state)
			{
				case 0: tabHost.getTabWidget().getChildAt(tabIndex).setBackgroundDrawable(getResources().getDrawable(R.drawable.co_buyer_tab_def));	break;
				case 1: tabHost.getTabWidget().getChildAt(tabIndex).setBackgroundDrawable(getResources().getDrawable(R.drawable.co_buyer_tab_selected)); break;
			}
		}
		else
		{
			switch (state)
			{
				case 0:	tabHost.getTabWidget().getChildAt(tabIndex).setBackgroundDrawable(getResources().getDrawable(R.drawable.trade_ins_tab_def)); break;
				case 1: tabHost.getTabWidget().getChildAt(tabIndex).setBackgroundDrawable(getResources().getDrawable(R.drawable.trade_ins_tab_selected)); break;
			}
		}
	}
	
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.opp_detail_menu, menu);
		// Returning true shows the inflated menu.
		return true;
	}

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Stays null for new_email and unknown ids, which then fall through to the superclass.
		Intent i = null;
		switch (item.getItemId())
		{
			case R.id.new_task :
				// New records reach their edit screen through a static field of the matching view
				// class, prefilled to link back to this opportunity and its contact.
				TaskDetailView.task = new Task(getApplicationContext());
				TaskDetailView.task.updateFieldValue("parent_type", "Opportunities");
				TaskDetailView.task.updateFieldValue("parent_id", opp.fields.get("id").value);
				TaskDetailView.task.updateFieldValue("contact_id", opp.fields.get("contact_id4_c").value);
				// The name is built from first and last name only, so with both blank it is a
				// single space even when contactname_c is set.
				TaskDetailView.task.updateFieldValue("contact_name", opp.fields.get("firstname_c").value + " " + opp.fields.get("lastname_c").value);
				i = new Intent(this, TaskEditView.class);
				break;
			case R.id.edit :
				i = new Intent(this, OppEditView.class);
				break;
			case R.id.forms :
				i = new Intent(this, FormsListActivity.class);
				break;
			case R.id.new_appt :
				ApptDetailView.appt = new Appointment(getApplicationContext());
				ApptDetailView.appt.updateFieldValue("parent_type", "Opportunities");
				ApptDetailView.appt.updateFieldValue("parent_id", opp.fields.get("id").value);
				ApptDetailView.appt.updateFieldValue("contact_id_c", opp.fields.get("contact_id4_c").value);
				ApptDetailView.appt.updateFieldValue("contact_name", opp.fields.get("firstname_c").value + " " + opp.fields.get("lastname_c").value);
				i = new Intent(this, ApptEditView.class);
				break;
			case R.id.new_call :
				CallDetailView.call = new Call(getApplicationContext());
				CallDetailView.call.updateFieldValue("parent_type", "Opportunities");
				CallDetailView.call.updateFieldValue("parent_id", opp.fields.get("id").value);
				CallDetailView.call.updateFieldValue("contact_id_c", opp.fields.get("contact_id4_c").value);
				CallDetailView.call.updateFieldValue("contact_name", opp.fields.get("firstname_c").value + " " + opp.fields.get("lastname_c").value);
				i = new Intent(this, CallEditView.class);
				break;
			case R.id.new_email :
				sendEmail();
				break;
			case R.id.new_note :
				// Notes get only the parent link, no contact.
				NoteEditView.note = new Note(getApplicationContext());
				NoteEditView.note.updateFieldValue("parent_type", "Opportunities");
				NoteEditView.note.updateFieldValue("parent_id", opp.fields.get("id").value);
				i = new Intent(this, NoteEditView.class);
				break;
			case R.id.new_case :
				CaseDetailView.caseObj = new Case(getApplicationContext());
				// Cases link through opportunity_id_c rather than parent_type and parent_id.
				CaseDetailView.caseObj.updateFieldValue("opportunity_id_c", opp.fields.get("id").value);
				CaseDetailView.caseObj.updateFieldValue("contact_id_c", opp.fields.get("contact_id4_c").value);
				CaseDetailView.caseObj.updateFieldValue("contactname_c", opp.fields.get("firstname_c").value + " " + opp.fields.get("lastname_c").value);
				i = new Intent(this, CaseEditView.class);
				break;
		}
		
		if(i != null)
		{
			// Defined, handle it
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The result comes back through onActivityResult, whose else branch rebuilds this
			// screen with refreshViews for any result that is not an OK image result.
			startActivityForResult(i, 1);
			return true;
		}
		else return super.onOptionsItemSelected(item);		
	}
	

	/**
     * Method call to send an email
     */
    private void sendEmail()
    {
    	//Email listeners
    	if(ConnectionHelper.isOnline(this))
    	{
    		// The email screen opens only when online; it is started without a result, so
    		// returning from it does not refresh this screen.
    		Intent i = new Intent(this, EmailTemplatesListActivity.class);
			startActivity(i);
    	}
    	else
    	{
    		AlertHelper.showAlert(this, "Network Problem", "No internet connection found.", false);
    	}
    }
    
    
    /**
     * Download and set the driver license 
     */
    public void downloadLicenseImg()
    {
		AsyncTask<Void, Void, Void> downloadImgTask = new AsyncTask<Void, Void, Void>()
		{
			/*
			 *  (non-Javadoc)
			 * @see android.os.AsyncTask#onPreExecute()
			 */
			@Override
			protected void onPreExecute() 
			{	
			}
		
			/*
			 *  (non-Javadoc)
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected Void doInBackground(Void... params)
			{
				// Download driving license image 
				String error = "";
				// Loads the image into opp.primaryImg off the main thread; a failure is turned
				// into an error alert and the task still completes.
				try { opp.getPrimaryImage(OppDetailView.this); }
				catch(Exception ex) 
				{
					error += "DL Image Error --> "+ex.getClass().getCanonicalName()+": "+ex.getMessage();
					AlertHelper.showAlert(OppDetailView.this, "Error!", error, true);
				}
				return null;
			}
		
			/*
			 *  (non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(Result)
			 */
			@Override
			protected void onPostExecute(Void res)
			{
				// Dismiss progress bar
				imgProgress.setVisibility(View.INVISIBLE);
				// onPostExecute runs on the main thread, so the progress bar is swapped for the
				// image here whether or not the download worked.
				img.setVisibility(View.VISIBLE);
				
				// Set profile image
				if(OppDetailView.opp != null && img != null)
				{
					if(opp.primaryImg != null)
					{
						// Without a bitmap the view keeps its layout image, but the click listener
						// below is still set so the user can upload one.
						img.setImageBitmap(opp.primaryImg);
					}
					// Set action
					img.setOnClickListener(new View.OnClickListener() {public void onClick(View v) 
					{
						// A click has three outcomes: an existing image opens full-screen, a
						// missing contact id blocks uploading because the cached file and contact
						// record are keyed by that id, and otherwise the upload options are
						// offered.
						if(opp.primaryImg != null)
						{
							// Load image view
							Intent i = new Intent(OppDetailView.this, OppFullLiscenseImage.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
						else if(opp.fields.get("contact_id4_c").value.equalsIgnoreCase(""))
						{
							AlertHelper.showAlert(OppDetailView.this, "No Contact Found", "There is no associated contact found with this opportunity. "
									+"Image can not be uploaded.", false);
						}
						else
						{
							// Offer the upload options
							UploadHelper.uploadOptions(OppDetailView.this);
						}
						
					}
					});
				}

				if (isCancelled())
				{	
				}
			}
		};
				
		// Kick off the background thread
		downloadImgTask.execute();
    }

    
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Resume if we need to
		if(resultCode == RESULT_OK && OppDetailView.opp != null && (requestCode == StartActivityForResultHelper.CAPTURE_IMAGE || requestCode == StartActivityForResultHelper.SELECT_IMAGE))
		{
			// Show the image progress bar
			imgProgress.setVisibility(View.VISIBLE);
			// Only an OK result from the gallery or camera with opp still set reaches the upload
			// path; every other result restarts the screen through refreshViews.
			img.setVisibility(View.INVISIBLE);
			
			switch(requestCode)
			{
				// Change contact picture
				case StartActivityForResultHelper.SELECT_IMAGE:
					// New image selected from the gallery
					selectedImageLocation = data.getData();
					
					// The gallery bitmap is read from the returned content URI and stretched to
					// exactly 480 by 500, whatever its aspect ratio.
					try
					{
						// Get the image bitmap
				    	oppImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImageLocation);
				    	if(oppImage == null)
				    	{
				    		// Returning here means no upload thread starts and the progress bar
				    		// stays shown.
				    		AlertHelper.showAlert(this, "No Image Found", "Please select valid image file", false);
				    		return;
				    	}
				    	else oppImage = Bitmap.createScaledBitmap(oppImage, 480, 500, true);
					}
					catch(Exception ex)
					{
						AlertHelper.showAlert(this, "No Image Found", "A Problem is occured while saving the image."+ex.getCause(), false);
					}
					
					break;
					
				// Get captured camera image
				case StartActivityForResultHelper.CAPTURE_IMAGE:
					String[] projection = { MediaStore.Images.Media.DATA }; 
					// The camera case reads the file path of the image behind
					// UploadHelper.mCapturedImageURI from the media store's DATA column, using the
					// first row.
					Cursor cursor = managedQuery(UploadHelper.mCapturedImageURI, projection, null, null, null);
					int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String capturedImageFilePath = cursor.getString(column_index_data);
					// Parsing a plain path keeps it as the URI path, so getLastPathSegment later
					// yields just the file name, for example "photo.jpg" from
					// ".../DCIM/Camera/photo.jpg", which saveAndUploadLicenseImg deletes from
					// DCIM/Camera after the upload.
					selectedImageLocation = Uri.parse(capturedImageFilePath);
					// Recycle unused bitmaps
					System.gc();					
					// Decoded from the file path and scaled to the same 480 by 500 as gallery
					// images.
					oppImage = BitmapFactory.decodeFile(capturedImageFilePath);
					oppImage = Bitmap.createScaledBitmap(oppImage, 480, 500, true);
					break;
			}
			
			// Show dialog
			dialog = ProgressDialog.show(this, null, "Uploading Image...");
	
			// Process in a background thread
			new Thread(new Runnable(){public void run(){saveAndUploadLicenseImg();}}).start();
		}
		else refreshViews();
	}
	
	
	/**
	 * Save the image selected from the gallery 
	 */
	private void saveAndUploadLicenseImg()
	{
		String status = "";
	    // The server address is derived from the SOAP URL: for "base/soap.php" the removal leaves
	    // "base", giving "base/custom/modules/Contacts/images/iphone_utility.php".
	    String serverURL = UserPreferences.url.replaceAll("/soap.php", "")+"/custom/modules/Contacts/images/iphone_utility.php";
		
	    try
		{
	    	// Check for gallery image
	    	if(oppImage == null)
	    	{
	    		// Null when onActivityResult could not read the image; a second read from
	    		// selectedImageLocation is tried here.
	    		oppImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImageLocation);
	    		oppImage = Bitmap.createScaledBitmap(oppImage, 480, 500, true);
	    	}
	    	if(oppImage == null)
	    	{
	    		AlertHelper.showAlert(this, "No Image Found", "Please select valid image file", false);
	    		return;
	    	}
	    	
	    	// Save the file locally
	    	String contactId = opp.fields.get("contact_id4_c").value;
			String filePath = "AlraLor"+File.separator+"Opportunity"+File.separator;
			// The cached file is named after the contact id, for example
			// "AlraLor/Opportunity/<contactId>_face.jpg" on external storage. The upload below
			// reads that same file, so both paths must stay in step.
			ImageDownloader.writeToCache(oppImage, filePath, contactId+"_face.jpg");
			
			// Save the details to the contact
			opp.relatedContact.updateFieldValue("s_dl_photo_path_c", opp.fields.get("contact_id4_c").value+"_photo");
			String contactSaveResponse = opp.relatedContact.save(false);
			
			// Update primary image 
			if(!contactSaveResponse.equalsIgnoreCase("-1"))
			{
				// Success! 
				opp.primaryImg = oppImage;
				// Status grows in steps: this base line, then either the upload suffix or the
				// offline note, and an upload whose reply contains "error" leaves only the base
				// line. Any exception instead appends its own error line to whatever status
				// already holds.
				status = "Image saved to cache";
				
				// Check for connection and upload
				if(ConnectionHelper.isOnline(this))
				{
					// Posts the cached file as form field userfile with task and contactId
					// parameters; the path rebuilt here must match the one given to writeToCache
					// above.
					String result = UploadHelper.uploadFileViaPost(serverURL, "task=uploadFile&contactId="+contactId, 
							Environment.getExternalStorageDirectory()+File.separator+filePath+contactId+"_face.jpg", "userfile");
					if(!result.contains("error")){ status +=" and upload to the server was successfull.";} 
				}
				else
				{
					status += ". No internet connection found, image will be uploaded to the server on sync.";
				}
				
				// Set the bitmap
				handler.post(new Runnable(){public void run(){img.setImageBitmap(opp.primaryImg);}});
			}
			else status = "Unable to Save.";
		}
		catch (FileNotFoundException e) {status += "Find Image (Not Found) Error --> "+e.getClass().getCanonicalName()+": "+e.getMessage(); }
		catch(IOException e){status += "Upload Image (I/O) Error --> "+e.getClass().getCanonicalName()+": "+e.getMessage();}
		catch(ParseException e) {status += "Upload Image (Parse) Error --> "+e.getClass().getCanonicalName()+": "+e.getMessage();}
		catch(Exception e) {status += "Upload Image Error --> "+e.getClass().getCanonicalName()+": "+e.getMessage();}
		
		// Check if temp image is present, if yes delete
		if(UploadHelper.mCapturedImageURI != null)
		{
			// Delete temp image
			ImageCacheHelper.deleteFileFromCache("DCIM/Camera/", selectedImageLocation.getLastPathSegment());
			// Reset uri just in case
			UploadHelper.mCapturedImageURI = null;
		}
		
		// Store status
		final String uploadStatus = status;
		
		// Dismiss all dialogs
		handler.post(
				new Runnable()
				{
					// Runs on the main thread once the work is done; it restores the image view
					// and reports the collected status.
					public void run() 
					{
						// Nothing to show on a screen destroyed meanwhile (onDestroy closed the dialog).
						if(!dialog.isShowing()) return;
						dialog.dismiss();
						imgProgress.setVisibility(View.INVISIBLE);
						img.setVisibility(View.VISIBLE);
						AlertHelper.showAlert(OppDetailView.this, "Upload Status", uploadStatus, false);
					}
				});
		
	}
	
	
	/**
	 * Referesh views by restarting the activity
	 */
	public void refreshViews()
	{
		// The new instance reads the same static opp, so it reloads header, image and tabs from
		// scratch, and finish removes this instance so only one stays on the stack.
		Intent i = new Intent(this, OppDetailView.class);
		finish();
		startActivity(i);
	}

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() 
	{
		// Clearing the shared statics keeps the next opened opportunity from showing this one's
		// co-buyer, trade-ins or history.
		opp = null;
		cb = null;
		trd = null;
		historyList = null;
		super.onBackPressed();
	}
}
