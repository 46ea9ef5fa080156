/*
 * Edits the opportunity held in the static OppDetailView.opp. onCreate fills each view it finds
 * from opp's fields. performSave copies those views back into opp and saves it on a worker thread,
 * finishing with RESULT_OK unless save returns "-1". User and campaign lists are fetched on a
 * background thread and bound to spinners through a Handler; performSave later indexes the same
 * arrays by spinner position, so it depends on that load having finished. When the name is
 * "Undefined-Opportunity", a link to the inventory list replaces the vehicle fields, and a pick
 * there relaunches this screen.
 */
package alraLor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import alraLor.bean.Campaigns;
import alraLor.bean.User;
import alraLor.helper.AlertHelper;
import alraLor.helper.ClickHelper;
import alraLor.helper.MemoryHelper;
import alraLor.helper.PhoneHelper;

public class OppEditView extends Activity {

	/**
	 * Each view field stays null when the layout has no matching view. performSave tests each one
	 * for null to decide which opp fields to write.
	 */
	Spinner assigned_edit_user_spinner, campaign_edit_user_spinner, contact_type_edit, sales_stage_edit;
	EditText year_edit, make_edit, model_edit, vin_edit, stock_edit, ext_edit, int_edit, first_name_edit, last_name_edit, email_edit, address_edit, city_edit, state_edit, zip_edit, mobile_edit, home_edit, work_edit;
	TextView comments_edit, select_vehicle;
	LinearLayout vehical_detail, search_for_vehicle;
	private ProgressDialog dialog;
	/**
	 * Built while the activity is constructed on the UI thread, so runnables posted from worker
	 * threads run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Row 0 holds ids and row 1 display names, index-aligned. Both are filled by the loader thread
	 * in onCreate and read by performSave.
	 */
	String users[][], campaigns[][];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.opp_edit_view);
        
		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(Typeface.createFromAsset(getAssets(),"Swiss721SWA.ttf"));
		Button save = (Button) findViewById(R.id.save_button);
		Button cancel = (Button) findViewById(R.id.cancel_button);
		search_for_vehicle = (LinearLayout) findViewById(R.id.search_for_veh);
		vehical_detail = (LinearLayout) findViewById(R.id.veh_detail);
		
		cancel.setOnClickListener(new View.OnClickListener() {                    
            public void onClick(android.view.View v) {
            	// Cancel sets no result, and opp is left as it was, since only performSave writes
            	// to it.
            	finish();
            }
		});
		
		// With no opportunity, only cancel gets a listener: save does nothing and no fields are
		// loaded.
		if(OppDetailView.opp == null) {
			AlertHelper.showAlert(this,"History: Error!", "Opp is Null",true);
		} else {
			save.setOnClickListener(new View.OnClickListener() {                    
	            public void onClick(android.view.View v) {
	            	performSave();
	            }
			});
			
			// The name is compared ignoring case. A match means no vehicle is attached yet, so the
			// user picks one from inventory instead of editing year, make and model.
			if (OppDetailView.opp.fields.get("name").value.equalsIgnoreCase("Undefined-Opportunity")) {
				//show search button
				search_for_vehicle.setVisibility(View.VISIBLE);
				select_vehicle = (TextView) findViewById(R.id.select_vehicle);
				select_vehicle.setOnClickListener(new View.OnClickListener() {                    
		            public void onClick(android.view.View v) {
		            	Intent myIntent = new Intent(OppEditView.this, InvListView.class);
		    			myIntent.putExtra("Opp", true);
		    			myIntent.setFlags(	Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			// Request code 4 is the one matched in onActivityResult. The "Opp" extra
		    			// is passed to InvListView as true.
		    			startActivityForResult(myIntent,4);
		            }
				});
			} else {
				//show vehicle detail
				vehical_detail.setVisibility(View.VISIBLE);
				// Year, make and model are only looked up in this branch, so in the search case
				// they stay null and performSave keeps the name.
				year_edit = (EditText) findViewById(R.id.year_edit);
				if (year_edit != null) {
					year_edit.setText(OppDetailView.opp.fields.get("yearmanufactured_c").value);
				}
				make_edit = (EditText) findViewById(R.id.make_edit);
				if (make_edit != null) {
					make_edit.setText(OppDetailView.opp.fields.get("make_c").value);
				}
				model_edit = (EditText) findViewById(R.id.model_edit);
				if (model_edit != null) {
					model_edit.setText(OppDetailView.opp.fields.get("model_c").value);
				}
			}
			// VIN, stock and both colours are loaded in either branch, unlike year, make and
			// model.
			vin_edit = (EditText) findViewById(R.id.vin_edit);
			if (vin_edit != null) {
				vin_edit.setText(OppDetailView.opp.fields.get("vin_c").value);
			}
			stock_edit = (EditText) findViewById(R.id.stock_edit);
			if (stock_edit != null) {
				stock_edit.setText(OppDetailView.opp.fields.get("stock_c").value);
			}
			ext_edit = (EditText) findViewById(R.id.ext_edit);
			if (ext_edit != null) {
				ext_edit.setText(OppDetailView.opp.fields.get("exteriorcolor_c").value);
			}
			int_edit = (EditText) findViewById(R.id.int_edit);
			if (int_edit != null) {
				int_edit.setText(OppDetailView.opp.fields.get("interiorcolor_c").value);
			}
			comments_edit = (TextView) findViewById(R.id.comments_edit);
			if (comments_edit != null) {
				comments_edit.setText(OppDetailView.opp.fields.get("description").value);
				ClickHelper.setEditNoteClick(this,comments_edit);
			}
			contact_type_edit = (Spinner) findViewById(R.id.contact_type_edit);
	        if (contact_type_edit != null) {
	        	// Row 1 of the field's options supplies the labels shown. performSave writes back
	        	// the selected position as an int, not the label.
	        	String contactTypes[] = OppDetailView.opp.fields.get("contacttype_c").options[1];
	        	ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item, contactTypes);
				adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
				
				contact_type_edit.setPrompt("Select a contact type");
				contact_type_edit.setAdapter(adapter);
				// Searches labels from the end for the stored value, ignoring case. For example,
				// labels {"Phone","Walk-in"} with value "walk-in" stop at 1. With no match, ind
				// ends at -1 and is passed to setSelection unchanged.
				int ind = contactTypes.length - 1;
				while (ind >= 0) {
					if (contactTypes[ind].equalsIgnoreCase(OppDetailView.opp.fields.get("contacttype_c").value)) {
						break;
					}
					ind--;
				}
				contact_type_edit.setSelection(ind);
	        }
	        
	        sales_stage_edit = (Spinner) findViewById(R.id.sales_stage_edit);
	        if (sales_stage_edit != null) {
	        	// Same reverse label search as the contact type spinner, here against the stored
	        	// sales_stage value.
	        	String salesStages[] = OppDetailView.opp.fields.get("sales_stage").options[1];
	        	ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item, salesStages);
				adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
				
				sales_stage_edit.setPrompt("Select a Sales");
				sales_stage_edit.setAdapter(adapter);
				int ind = salesStages.length - 1;
				while (ind >= 0) {
					if (salesStages[ind].equalsIgnoreCase(OppDetailView.opp.fields.get("sales_stage").value)) {
						break;
					}
					ind--;
				}
				sales_stage_edit.setSelection(ind);
	        }
	        
	        first_name_edit = (EditText) findViewById(R.id.first_name_edit);
			if (first_name_edit != null) {
				first_name_edit.setText(OppDetailView.opp.fields.get("firstname_c").value);
			}
			last_name_edit = (EditText) findViewById(R.id.last_name_edit);
			if (last_name_edit != null) {
				last_name_edit.setText(OppDetailView.opp.fields.get("lastname_c").value);
			}
			email_edit = (EditText) findViewById(R.id.email_edit);
			if (email_edit != null) {
				email_edit.setText(OppDetailView.opp.fields.get("email_c").value);
			}
			
			assigned_edit_user_spinner = (Spinner) findViewById(R.id.assigned_edit_spinner);
			campaign_edit_user_spinner = (Spinner) findViewById(R.id.campaign_edit_spinner);
			
			
			// Shown on the UI thread and dismissed from the loader thread once both fetches
			// return. That can happen before the posted adapter updates have run.
			dialog = ProgressDialog.show(OppEditView.this,  null, "Loading...");
			
			if (assigned_edit_user_spinner != null || campaign_edit_user_spinner != null) {
				// Both lists are fetched one after the other on a single worker thread. Only the
				// adapter binding is posted back, since views must be touched on the UI thread.
				new Thread(new Runnable() {
					public void run() {
						if (assigned_edit_user_spinner != null) {
							User userObj = new User(getApplicationContext());
							users = userObj.getUsersList();
							handler.post(new Runnable() {
								public void run() {
									ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(OppEditView.this,android.R.layout.simple_spinner_item, users[1]);
									adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
									
									assigned_edit_user_spinner.setPrompt("Select a User");
									assigned_edit_user_spinner.setAdapter(adapter);
									
									// Searches ids (row 0) for the stored assigned_user_id. For
									// example, ids {"a","b","c"} with "b" selects 1. With no
									// match, ind reaches -1 and the first user is selected
									// instead.
									int ind = users[0].length - 1;
									while(ind >= 0) {
										if (users[0][ind].equalsIgnoreCase(OppDetailView.opp.fields.get("assigned_user_id").value)){
											break;
										}
										ind--;
									}
									assigned_edit_user_spinner.setSelection(ind < 0 ? 0 : ind);
								}
							});
						}
						
						if (campaign_edit_user_spinner != null) {
							Campaigns cmpObj = new Campaigns(getApplicationContext());
							campaigns = cmpObj.getActiveCampaignsList();
							handler.post(new Runnable() {
								public void run() {
									ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(OppEditView.this,android.R.layout.simple_spinner_item, campaigns[1]);
									adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
									
									campaign_edit_user_spinner.setPrompt("Select a Campaign");
									campaign_edit_user_spinner.setAdapter(adapter);
									
									// Matches campaign ids against the stored campaign_id. There
									// is no fallback here, so an absent id leaves ind at -1.
									int ind = campaigns[0].length - 1;
									while(ind >= 0) {
										if (campaigns[0][ind].equalsIgnoreCase(OppDetailView.opp.fields.get("campaign_id").value)){
											break;
										}
										ind--;
									}
									campaign_edit_user_spinner.setSelection(ind);
								}
							});
						}
						dialog.dismiss();
					}
				}).start();
			}
			
			address_edit = (EditText) findViewById(R.id.address_edit);
			if (address_edit != null) {
				address_edit.setText(OppDetailView.opp.fields.get("contact_address_c").value);
			}
			city_edit = (EditText) findViewById(R.id.city_edit);
			if (city_edit != null) {
				city_edit.setText(OppDetailView.opp.fields.get("contact_address_city_c").value);
			}
			state_edit = (EditText) findViewById(R.id.state_edit);
			if (state_edit != null) {
				state_edit.setText(OppDetailView.opp.fields.get("contact_address_state_c").value);
			}
			zip_edit = (EditText) findViewById(R.id.zip_edit);
			if (zip_edit != null) {
				zip_edit.setText(OppDetailView.opp.fields.get("contact_address_postalcode_c").value);
			}
			mobile_edit = (EditText) findViewById(R.id.mobile_edit);
			if (mobile_edit != null) {
				mobile_edit.setText(OppDetailView.opp.fields.get("phonemobile_c").value);
				PhoneHelper.setTextChangeListener(mobile_edit);
			}
			home_edit = (EditText) findViewById(R.id.home_edit);
			if (home_edit != null) {
				home_edit.setText(OppDetailView.opp.fields.get("phonehome_c").value);
				PhoneHelper.setTextChangeListener(home_edit);
			}
			work_edit = (EditText) findViewById(R.id.work_edit);
			if (work_edit != null) {
				work_edit.setText(OppDetailView.opp.fields.get("phonework_c").value);
				PhoneHelper.setTextChangeListener(work_edit);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy, passing the layout root to MemoryHelper.cleanMemory.
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}
	
	/**
	 * Copies every non-null view into opp, then saves on a worker thread. It must run after the
	 * loader thread has filled users and campaigns, because both are indexed by spinner position
	 * below.
	 */
	protected void performSave() {
		// The name is rebuilt as stock type, year, make and model, e.g. "Used" + " " + "2010" + "
		// Ford" + " Focus" gives "Used 2010 Ford Focus". An "Undefined-Opportunity" (no vehicle
		// fields shown) keeps its name.
		String name = OppDetailView.opp.getFieldValue("conditionstocktype_c")+" ";
		if(year_edit != null) {
			OppDetailView.opp.updateFieldValue("yearmanufactured_c", year_edit.getText().toString());
			name += year_edit.getText().toString();
		}
		if(make_edit != null) {
			OppDetailView.opp.updateFieldValue("make_c", make_edit.getText().toString());
			name += " "+make_edit.getText().toString();
		}
		if(model_edit != null) {
			OppDetailView.opp.updateFieldValue("model_c", model_edit.getText().toString());
			name += " "+model_edit.getText().toString();
		}
		// year_edit is non-null only after the vehicle-detail branch ran, so the name is written
		// only then. trim removes the edge space when stock type is empty: " 2010 Ford Focus"
		// becomes "2010 Ford Focus".
		if(year_edit != null)
			OppDetailView.opp.updateFieldValue("name", name.trim());
		if(vin_edit != null) {
			OppDetailView.opp.updateFieldValue("vin_c", vin_edit.getText().toString());
		}
		if(stock_edit != null) {
			OppDetailView.opp.updateFieldValue("stock_c", stock_edit.getText().toString());
		}
		if(ext_edit != null) {
			OppDetailView.opp.updateFieldValue("exteriorcolor_c", ext_edit.getText().toString());
		}
		if(int_edit != null) {
			OppDetailView.opp.updateFieldValue("interiorcolor_c", int_edit.getText().toString());
		}
		if(comments_edit != null) {
			OppDetailView.opp.updateFieldValue("description", comments_edit.getText().toString());
		}
		if(contact_type_edit != null) {
			// For an ArrayAdapter-backed spinner, the selected item id equals its position, so the
			// option index is stored.
			OppDetailView.opp.updateFieldValue("contacttype_c", (int) contact_type_edit.getSelectedItemId());
		}
		if(sales_stage_edit != null) {
			OppDetailView.opp.updateFieldValue("sales_stage", (int) sales_stage_edit.getSelectedItemId());
		}
		if(first_name_edit != null) {
			OppDetailView.opp.updateFieldValue("firstname_c", first_name_edit.getText().toString());
		}
		if(last_name_edit != null) {
			OppDetailView.opp.updateFieldValue("lastname_c", last_name_edit.getText().toString());
		}
		if(email_edit != null) {
			OppDetailView.opp.updateFieldValue("email_c", email_edit.getText().toString());
		}
		if(assigned_edit_user_spinner != null) {
			// The same position indexes both rows, keeping the saved id and name aligned.
			OppDetailView.opp.updateFieldValue("assigned_user_id", users[0][ assigned_edit_user_spinner.getSelectedItemPosition()]);
			OppDetailView.opp.updateFieldValue("assigned_user_name", users[1][ assigned_edit_user_spinner.getSelectedItemPosition()]);
		}
		// Campaign fields are written only when at least one active campaign was returned.
		if(campaign_edit_user_spinner != null && campaigns[1].length > 0) {
			OppDetailView.opp.updateFieldValue("campaign_id", campaigns[0][ campaign_edit_user_spinner.getSelectedItemPosition()]);
			OppDetailView.opp.updateFieldValue("campaign_name", campaigns[1][ campaign_edit_user_spinner.getSelectedItemPosition()]);
		}
		if(address_edit != null) {
			OppDetailView.opp.updateFieldValue("contact_address_c", address_edit.getText().toString());
		}
		if(city_edit != null) {
			OppDetailView.opp.updateFieldValue("contact_address_city_c", city_edit.getText().toString());
		}
		if(state_edit != null) {
			OppDetailView.opp.updateFieldValue("contact_address_state_c", state_edit.getText().toString());
		}
		if(zip_edit != null) {
			OppDetailView.opp.updateFieldValue("contact_address_postalcode_c", zip_edit.getText().toString());
		}
		if(mobile_edit != null) {
			OppDetailView.opp.updateFieldValue("phonemobile_c", mobile_edit.getText().toString());
		}
		if(home_edit != null) {
			OppDetailView.opp.updateFieldValue("phonehome_c", home_edit.getText().toString());
		}
		if(work_edit != null) {
			OppDetailView.opp.updateFieldValue("phonework_c", work_edit.getText().toString());
		}
		
		// Each outcome of the save thread dismisses this dialog on the UI thread.
		dialog = ProgressDialog.show(OppEditView.this, null, "Saving Record...");
		new Thread(new Runnable() {
			public void run() {
				try {
					// The returned id is compared with "-1" to tell failure from success.
					final String id = OppDetailView.opp.save(false);
					
					handler.post(new Runnable() {
						public void run() {
							if (!id.equalsIgnoreCase("-1")) {
								
								// An empty intent with RESULT_OK is returned to the activity that
								// started this one.
								setResult(RESULT_OK, new Intent());
								finish();							
							} else {
								AlertHelper.showAlert(OppEditView.this,"Unable to Save.", null,false);
							}
							dialog.dismiss();
						}
					});
				} catch (final Exception e) {
					// Any exception from save is shown with its class name and message, and the
					// dialog is still dismissed.
					handler.post(new Runnable() {
						public void run() {
							AlertHelper.showAlert(OppEditView.this,e.getClass().getCanonicalName(), e.getMessage(),false);
							dialog.dismiss();
						}
					});
				}
			}
		}).start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 is compared literally; it is not RESULT_OK, which is -1. Any other request
		// or result goes to the superclass.
		if (requestCode == 4 && resultCode == 1) {
			//after selecting inventory on inventory screen
			Intent myIntent = new Intent(this, OppEditView.class);
			// With CLEAR_TOP targeting this class, an existing instance above it in the task is
			// finished and recreated, so onCreate runs again and rereads OppDetailView.opp.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

}
