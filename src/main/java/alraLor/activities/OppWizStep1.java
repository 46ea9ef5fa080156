package alraLor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import alraLor.bean.Contact;
import alraLor.bean.Opportunity;
import alraLor.bean.SugarBean;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.OppWizHelper;
import alraLor.helper.PhoneHelper;
import alraLor.helper.ScreenHelper;
import alraLor.helper.WhitePagesHelper;

/**************************************************************************************
 * This class will perform the following functions during Opportunity creation as per step 1
 * wizard -
 *   1. displays the contact details as per phone search
 *   2. allows creation of new contact 
 **************************************************************************************/
public class OppWizStep1 extends Activity implements AdapterView.OnItemClickListener{

	private RelativeLayout searchLayout;
	private RelativeLayout listLayout;
	private RelativeLayout editLayout;
	private EditText phoneSearch;
	private ProgressDialog dialog;
	private ListView listTable;
	private SugarBean[] beans;
	private View footerView;
	private int step=0;			//0 for search & 1 for list & 2 for edit
	private int lastStep=0;
	private int offset=0;		//used for search (in case of more than 10)
	private EditText firstName;
	private EditText lastName;
	private EditText address;
	private EditText city;
	private EditText state;
	private EditText postCode;
	private EditText homePhone;
	private EditText officePhone;
	private EditText mobile;
	private EditText email;
	private String[] contactTypeList;
    private Handler handler = new Handler();

	
	/**
	 * The method does the following -
	 * 	-	creating a new contact in OppWizHelper
	 *  -	showing previous or next screen depend on user gesture 
	 *  -	wiring up search, list, new contact, contact type and next controls
	*/
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        setContentView(R.layout.opp_wiz_step1);
        // A fresh contact is placed in the shared wizard state so the edit form and step 2 always
        // have one to read and update.
        OppWizHelper.contact=new Contact(getApplicationContext());
        
        RelativeLayout main = (RelativeLayout) findViewById(R.id.rootView);

        //On touch the screen, get position x of released point and compare with the position x where the touch started.
        //A swipe to the right goes back from the edit form, a swipe to the left moves forward.
        main.setOnTouchListener(new View.OnTouchListener() 
        {
		      private float dragStartVal;

		      public boolean onTouch(View v, MotionEvent event) 
		      {
		        switch (event.getAction()) 
		        {
		            case MotionEvent.ACTION_DOWN: 
		            	dragStartVal = event.getX(); 
		            	break;

		            case MotionEvent.ACTION_UP:
		            	// A finger released to the right of where it went down goes back, but only
		            	// from the edit form, to the list or search screen it came from.
		            	if (dragStartVal < event.getX()) 
		            	{
		            		if (step == 2) 
		            		{
		            			step = lastStep;
		            			setLayouts();
		            		}
		            	}
		            	// A release to the left moves forward: from the edit form to step 2, from
		            	// the search or list screen to the edit form with the current contact.
		            	if (dragStartVal > event.getX()) 
		            	{
		            		if (step == 2) 
		            		{
		            			gotoStep2();
		            		} 
		            		else 
		            		{
		            			selectContact(-1);
		            		}
		            	}
		            	break;
		        }
		        // Returning true keeps receiving the event stream, so ACTION_UP arrives after
		        // ACTION_DOWN.
		        return true;
		      }
		});      
        
        searchLayout = (RelativeLayout)findViewById(R.id.search_layout);
        listLayout = (RelativeLayout)findViewById(R.id.list_layout);
        editLayout = (RelativeLayout)findViewById(R.id.edit_layout);
        
        phoneSearch = (EditText)findViewById(R.id.phone);
        phoneSearch.setText("");
        PhoneHelper.setTextChangeListener(phoneSearch);	//attach Front-End listener to the EditText field("Phone") 
        
        //On clicking Search Button, perform search and get the results into a list of contacts (we will be using an adapter)
        Button search = (Button)findViewById(R.id.search);
    	search.setOnClickListener(new View.OnClickListener(){
 
			public void onClick(View v) {
				// A new search starts from the first page of 10.
				offset = 0;	//we are resetting while searching so that we can get first 10 results
            	performSearch();
        		ClickHelper.hideKeypad(OppWizStep1.this, phoneSearch);	//remove keypad from screen
			}        
        });
    	
    	listTable = (ListView)findViewById(R.id.listTable);
    	listTable.setOnItemClickListener(this);

    	//Instantiate our custom footer to enable list view to come with LOAD MORE link
        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = vi.inflate(R.layout.oop_wizard_list_footer, null, false);
        // The footer is added before any adapter is set, so it stays at the end of the list for
        // loading more.
        listTable.addFooterView(footerView);    //add custom footer view to the list
        footerView.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				offset = beans.length;	//because we need to ignore the rows we have already got (also after a failed page)
				performSearch();
			}        	
        });
        
    	TextView newContact = (TextView)findViewById(R.id.new_contact);
        newContact.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// A new blank contact replaces the selected one; selectContact(-1) then shows it
				// without reading beans.
				OppWizHelper.contact = new Contact(getApplicationContext());
				selectContact(-1);
			}
        	
        });
        
		//We are initializing all the text boxes
		firstName = (EditText)findViewById(R.id.first_name);
		lastName = (EditText)findViewById(R.id.last_name);
		address = (EditText)findViewById(R.id.address);
		city = (EditText)findViewById(R.id.city);
		state = (EditText)findViewById(R.id.state);
		postCode = (EditText)findViewById(R.id.postal_code);
		homePhone = (EditText)findViewById(R.id.home_phone);
		officePhone = (EditText)findViewById(R.id.office_phone);
		mobile = (EditText)findViewById(R.id.mobile);
		email = (EditText)findViewById(R.id.email);
		//The Contact Type options are taken from the Opportunity's "contacttype_c" field.
		contactTypeList = new Opportunity(this.getApplicationContext()).fields.get("contacttype_c").options[1];		
		Spinner contactType = (Spinner)findViewById(R.id.contact_type_btn);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,contactTypeList);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		contactType.setPrompt("Select a Contact Type");
		contactType.setAdapter(adapter);
		contactType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onNothingSelected(AdapterView<?> av) {}

			public void onItemSelected(AdapterView<?> av, View v, int pos,long id) {
				OppWizHelper.contactType = contactTypeList[pos];
			}
		});
		
		Button next = (Button)findViewById(R.id.next);
		//Trying to go to next screen if Next button is pressed.
		next.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				gotoStep2();
			}
			
		});
    }
	/**
	 * The method does the following -
	 * 	-	cleaning up views and drawables to release memory for garbage collection
	 **/
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Runs after super.onDestroy so views and drawables are released once the activity no
		// longer needs them.
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}    
    
	/**
     * This method performs the following 
     * 		1.	retrieving contact string value from phoneSearch entered by user
     * 		2.	querying contacts whose home, mobile or work phone matches, appending the results
     * 			to the already found ones; if beans.length is greater than zero the list is shown.
     * 		3. 	if nothing is found or the query fails, a White Pages lookup is done instead.
     * **/	
    private void performSearch()
    {
    	dialog = ProgressDialog.show(
    			OppWizStep1.this, null, "Searching..."); 
    	new Thread(new Runnable()
    	{
    		 Exception ex = null;
    		
    		 public void run()	        		
    		 {
    			// The phone text is read once here, with '_' turned into the SQL LIKE wildcard
    			// '%', and this value is what the White Pages lookup receives, for example
    			// "555_12" becomes "555%12".
    			final String phone = phoneSearch.getText().toString().replace('_', '%');
    			
    	        // Each phone column gets the same pattern wrapped in '%' so a match anywhere in
    	        // the number counts; doubling single quotes keeps the typed text inside the SQL
    	        // string literal, so "O'1" becomes "O''1".
    	        String where = "(contacts.phone_home LIKE '%"+phoneSearch.getText().toString().replace('_', '%').replace("'", "''")+"%' OR contacts.phone_mobile LIKE '%"+
    	        phoneSearch.getText().toString().replace('_', '%').replace("'", "''")+"%' OR contacts.phone_work LIKE '%"+
    	        phoneSearch.getText().toString().replace('_', '%').replace("'", "''")+"%') AND contacts.last_name IS NOT NULL";
    	        try	        		
    	        {
    		        // This asks for at most 10 rows starting at offset, so the footer link that
    		        // sets offset to the rows already found fetches the next page: offset 0 gives
    		        // rows 1 to 10, offset 10 gives rows 11 to 20.
    		        SugarBean[] newBeans = OppWizHelper.contact.retrieveAll(where, "date_entered asc",offset, 10);
    		        if (newBeans.length > 0) 
    		        {
    			        // The field is null only before the first search or after backing out of
    			        // the list, so a new page either starts the array or is appended to it.
    			        if (OppWizStep1.this.beans == null) 
    			        {
    				         OppWizStep1.this.beans = newBeans;
    			        } 
    			        else 
    			        {
    				         // The new array is sized to hold both, so with 10 rows already kept
    				         // and 4 more found it holds 14, with the new rows placed after the
    				         // old ones in query order.
    				         SugarBean[] allBeans = new SugarBean[OppWizStep1.this.beans.length + newBeans.length];
    				         System.arraycopy(OppWizStep1.this.beans, 0, allBeans, 0, OppWizStep1.this.beans.length);
    				         System.arraycopy(newBeans, 0, allBeans, OppWizStep1.this.beans.length, newBeans.length);
    				         OppWizStep1.this.beans = allBeans;
    			        }
    		        }
    		        // White Pages is asked only when the query found nothing and no earlier page
    		        // exists, so an empty later page leaves the list as it was.
    		        if (newBeans.length == 0&& OppWizStep1.this.beans==null) 
    		        {
    			              whitePagesLookup(phone);
    		        }
    	        }
    	        //on failure with no earlier page, fall back to a White Pages lookup for this phone number
    	        catch(final Exception e)
    	        {
    		             ex = e;
    		             // An empty array is set before the lookup so the UI step below can read
    		             // length without a null check; a lookup result, if any, replaces it. A failed
    		             // later page keeps the contacts already found.
    		             if (OppWizStep1.this.beans == null)
    		             {
    		                  OppWizStep1.this.beans = new SugarBean[0];
    		                  whitePagesLookup(phone);
    		             }
    	        }
    	        // Views may only be changed on the UI thread, so the result is handed to the
    	        // Handler created with this activity.
    	        handler.post(new Runnable() 
    	        {
    	 			public void run() 
    	 			{
    	 				try 
    	 				{
    						// With results the list screen is shown and recorded as the step to
    						// return to when swiping back from the edit form; with none an alert
    						// is shown and the search screen stays, also when nothing was found anywhere
    						// (beans still null).
    						if(OppWizStep1.this.beans != null && OppWizStep1.this.beans.length > 0)
    						{
    		        				ContactListAdapter adapter = new ContactListAdapter(OppWizStep1.this, 
    		        					R.layout.opp_wiz_contact_list_cell, OppWizStep1.this.beans);
    		        				listTable.setAdapter(adapter);
    								
    								step = 1;
    								lastStep=1;
    								setLayouts();
    		        		}
    	        			else
    	        			{
    	        				AlertHelper.showAlert(OppWizStep1.this,"No record Found","No record found with given phone number.",false);
    	        			}
    					}
    	 				catch (Exception e) 
    	 				{	
    	 					AlertHelper.showAlert(OppWizStep1.this,"Not Found","Please enter a valid Phone No.",false);
    					}	
    					// The progress dialog is dismissed in every case, after the result or
    					// alert has been shown.
    					dialog.dismiss();
    					// A failed query still shows any White Pages result first, then reports
    					// the exception class and message.
    					if ( ex != null ) 
    						AlertHelper.showAlert(OppWizStep1.this, ex.getClass().getCanonicalName(), ex.getMessage(), true);
    	 			}
    	        });
      		} 
    	}).start();
    }

    /**
     *This method performs the following 
     * 1.	invokes WhitePagesHelper with only the digits of the phone number
     * 2.	replaces the found beans if the lookup returned any
     * **/
    private void whitePagesLookup(String phone)
    {
    	// Only the digits of the phone number are passed, since the stored value may still hold
    	// '%' and formatting characters.
    	SugarBean[] response = WhitePagesHelper.phoneLookup(this, PhoneHelper.removeCharacher(phone));
    	// An empty lookup keeps whatever beans already held, so it never clears earlier results.
    	if (response.length > 0) 
    	{
    		beans = response;
    	}
    }
    
    /**
     * The method does the following - 
     * 		-	set layouts based on the step variable
     * 			0 means step 0
     * 			1 means step 1
     * 			2 means step 2
    **/
	private void setLayouts() 
	{
		switch (step) 
		{
			case 1:		
					searchLayout.setVisibility(View.INVISIBLE);
					listLayout.setVisibility(View.VISIBLE);
					editLayout.setVisibility(View.INVISIBLE);
				break;
			
			case 2:		
					searchLayout.setVisibility(View.INVISIBLE);
					listLayout.setVisibility(View.INVISIBLE);
					editLayout.setVisibility(View.VISIBLE);
					// Margins are recalculated each time the edit form is shown.
					setEditScreenMargins();
					
					// The three phone fields get the same formatting listener as the search box
					// when the edit form is shown.
					PhoneHelper.setTextChangeListener(mobile);		//mobile
					PhoneHelper.setTextChangeListener(homePhone);	//home
					PhoneHelper.setTextChangeListener(officePhone);	//office
				break;
				
			default:	
					searchLayout.setVisibility(View.VISIBLE);
					listLayout.setVisibility(View.INVISIBLE);
					editLayout.setVisibility(View.INVISIBLE);
				break;
		}
	}

	/**
	 * This method does the following
	 * 	-	Sets margins based on screen density
	**/
	private void setEditScreenMargins()
	{
		ScrollView editContact = (ScrollView)findViewById(R.id.edit_scroll);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
																		 	 RelativeLayout.LayoutParams.WRAP_CONTENT);
		Resources r = getResources();
		float dipValue;
		// Only low and medium densities change the scroll view's layout; other densities keep the
		// layout from the XML.
		switch (ScreenHelper.ScreenDensity(this))
		{			
			case DisplayMetrics.DENSITY_LOW:
			{
					// dip values scale with density, so 20 dip is 15 pixels at low density and 20
					// at medium.
					dipValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20,r.getDisplayMetrics());
					params.leftMargin = (int) dipValue;
					
					dipValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,110,r.getDisplayMetrics());
					params.topMargin = (int)dipValue;
					
					dipValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,245,r.getDisplayMetrics());
					params.height = (int)dipValue;
					
					editContact.setLayoutParams(params);		
				break;
			}
			case DisplayMetrics.DENSITY_MEDIUM:
			{
					dipValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20,r.getDisplayMetrics());
					params.leftMargin = (int) dipValue;
					
					dipValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,110,r.getDisplayMetrics());
					params.topMargin = (int)dipValue;
					
					// Medium density gives the edit area 300 dip of height against 245 at low
					// density.
					dipValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,300,r.getDisplayMetrics());
					params.height = (int)dipValue;
					
					editContact.setLayoutParams(params);		
				break;
			}
	}	
	
}
    /**
     *Performs the following
     * 		1.	reading the position stored as tag of the clicked cell
     * 		2. 	calling the selectContact method to show that contact in the edit layout
     *	  **/
    public void onItemClick(AdapterView<?> listView, View view, int position,long id) {

		
		// The cell's tag holds its position as a string, set when the row is built in the adapter.
		selectContact(Integer.parseInt((String)view.getTag()));
	}
	
    /**
     * Performs the following
     * 		1. 	step variable represents the step number;
     * 			2 represents the Edit layout 
     * 		2. 	selecting the contact at index (a negative index keeps the current contact)
     * 		3. 	setting the contact's values to the corresponding views
     * **/
	
	private void selectContact(int index) {
		// The edit form is shown before the fields are filled; a negative index keeps the current
		// contact instead of reading beans.
		step=2;
		setLayouts();
		if (index >= 0) {
			OppWizHelper.contact= (Contact)beans[index];
		}
		// Every field read here is expected to exist on the contact, as fields.get is used without
		// a null check.
		firstName.setText(OppWizHelper.contact.fields.get("first_name").value);
		lastName.setText(OppWizHelper.contact.fields.get("last_name").value);
		address.setText(OppWizHelper.contact.fields.get("primary_address_street").value);
		city.setText(OppWizHelper.contact.fields.get("primary_address_city").value);
		state.setText(OppWizHelper.contact.fields.get("primary_address_state").value);
		postCode.setText(OppWizHelper.contact.fields.get("primary_address_postalcode").value);
		homePhone.setText(OppWizHelper.contact.fields.get("phone_home").value);
		officePhone.setText(OppWizHelper.contact.fields.get("phone_work").value);
		mobile.setText(OppWizHelper.contact.fields.get("phone_mobile").value);
		email.setText(OppWizHelper.contact.fields.get("email1").value);
	}
	
	/**
	 * The method does the following 
	 *  -	updating Contact fields values based on updated values in views 
	 * 	-	call Opportunity Wizard Step 2
	**/
	private void gotoStep2()
	{
		// All edited values are written back to the shared contact before step 2 opens so that
		// step reads the edited values.
		OppWizHelper.contact.updateFieldValue("first_name",firstName.getText().toString());
		OppWizHelper.contact.updateFieldValue("last_name",lastName.getText().toString());
		OppWizHelper.contact.updateFieldValue("primary_address_street",address.getText().toString());
		OppWizHelper.contact.updateFieldValue("primary_address_city",city.getText().toString());
		OppWizHelper.contact.updateFieldValue("primary_address_state",state.getText().toString());
		OppWizHelper.contact.updateFieldValue("primary_address_postalcode",postCode.getText().toString());
		OppWizHelper.contact.updateFieldValue("phone_home",homePhone.getText().toString());
		OppWizHelper.contact.updateFieldValue("phone_work",officePhone.getText().toString());
		OppWizHelper.contact.updateFieldValue("phone_mobile",mobile.getText().toString());
		OppWizHelper.contact.updateFieldValue("email1",email.getText().toString());
		Intent i = new Intent(OppWizStep1.this,OppWizStep2.class);
		// CLEAR_TOP removes any activities above an existing step 2 instance in the task.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, 0);		
	}
	/**
	 * The method does the following 
	 *  -	going back one step within this screen
	 *  -	at the search step, clearing the wizard state in OppWizHelper and finishing the activity 
	**/	
	@Override
	public void onBackPressed() 
	{
		// Leaving the list discards the collected pages so the next search starts a fresh array.
		if(step == 1)
			{
				beans = null;
			}
		// Leaving from the search screen clears the shared wizard state before closing the
		// activity.
		if( step == 0 )
		{
			OppWizHelper.contact = null;
			OppWizHelper.inventory = null;
			OppWizHelper.undefined = true;
			OppWizHelper.invSearch = "";
			super.onBackPressed();
		}
		else
		{
			// Going back from the list to search also resets the swipe-back target to the search
			// screen.
			if(step==1)
				lastStep=0;
			step--;
			setLayouts();
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// When step 2 reports success, this screen passes success on to its own caller and closes.
		if(resultCode == RESULT_OK)
		{
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}
	
	/**
     * The class does the following - 
     * 		-	shows each found contact with its name, address and phone numbers
     * 		-	selects the contact when its row is clicked
    **/
	
	private class ContactListAdapter extends ArrayAdapter<SugarBean> 
	{

		private SugarBean[] items;
		private int textViewResourceId;

		public ContactListAdapter(Context context, int textViewResourceId,SugarBean[] items) 
		{
			super(context, textViewResourceId, items);
			this.items = items;
			this.textViewResourceId = textViewResourceId;
		}
	
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) 
		{		
			// items is the same array given to the adapter, so position indexes beans directly.
			SugarBean beanObject = items[position];

            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi =
                    (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(this.textViewResourceId, null);
            }
            RelativeLayout row = (RelativeLayout) v.findViewById(R.id.tableRow);
            // Recycled rows are reset to a transparent background before being filled.
            row.setBackgroundColor(Color.TRANSPARENT);
            
            if (beanObject != null) 
            {
                    TextView title = (TextView) v.findViewById(R.id.title_text);
                    TextView detail = (TextView) v.findViewById(R.id.detail_text);

                    if (title != null) 
                    {
                          title.setText(beanObject.fields.get("first_name").value+" "+beanObject.fields.get("last_name").value);
                    }
                    
                    if (detail != null) 
                    {
                          detail.setText(beanObject.fields.get("primary_address_street").value
                        		  +"\n"+beanObject.fields.get("primary_address_city").value+" "
                        		  +beanObject.fields.get("primary_address_state").value+" "
                        		  +beanObject.fields.get("primary_address_postalcode").value+"\n"
                        		  +beanObject.fields.get("phone_work").value+"\n"
                        		  +beanObject.fields.get("phone_mobile").value+"\t"
                        		  +beanObject.fields.get("phone_home").value);
                    }
                    
                    //Now adding the position as tag and a click event to every cell in the list
                    	v.setTag(""+position);
                    	row.setOnClickListener(new View.OnClickListener(){

							public void onClick(View v) 
							{
								selectContact(Integer.parseInt((String)v.getTag()));
							}
                    		
                    	});
                    
            }
            return v;
        }
	}
}
