package alraLor.helper;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import alraLor.activities.ApptDetailView;
import alraLor.activities.CallDetailView;
import alraLor.activities.CaseDetailView;
import alraLor.activities.MyDay;
import alraLor.activities.MyDayListView;
import alraLor.activities.MyDayNewLeads;
import alraLor.activities.NewMyDay;
import alraLor.activities.NewMyDayListView;
import alraLor.activities.NewMyDayNewLeads;
import alraLor.activities.OppDetailView;
import alraLor.activities.R;
import alraLor.activities.TaskDetailView;

/**
 * 
 * Manages the on click functionality of various items on the screen
 */
public class ClickHelper {

	/**
	 * Sets the on click for a particular Module in MyDay screen
	 * @param activity
	 * @param layout
	 * @param where
	 * @param module
	 * @param count
	 */
	public static void setMyDayClick( final ActivityGroup activity, View layout, final String where, final String module, final String count )
	{
		// The listener keeps the final parameters, so each click sends the module, where clause
		// and count that were given when the listener was set.
		layout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Intent i = new Intent(activity, MyDayListView.class);
				i.putExtra("module", module);
				i.putExtra("whereClause", where);
				i.putExtra("message", count);
				// The list is started under the fixed id "MyDayListActivity", so each click reuses
				// that slot in the group instead of adding another embedded activity.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Window window = activity.getLocalActivityManager().startActivity("MyDayListActivity", i);
				View decorView = window.getDecorView();
				// The embedded list's decor view replaces the group's whole content view.
				activity.setContentView(decorView);
			}
		});

	}

	/**
	 * Sets the on click for a particular Module in NEW MyDay screen
	 * @param activity
	 * @param layout
	 * @param key
	 * @param module
	 * @param count
	 */
	public static void setNewMyDayClick( final ActivityGroup activity, View layout, final String key, final String module, final String count )
	{
		// The where clause is built once, when the listener is attached, not again on each click.
		final String where = MydayHelper.generateWhere(key, module);

		layout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Intent i = new Intent(activity, NewMyDayListView.class);
				i.putExtra("module", module);
				i.putExtra("whereClause", where);
				i.putExtra("message", count);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Window window = activity.getLocalActivityManager().startActivity("NewMyDayListActivity", i);
				View decorView = window.getDecorView();
				activity.setContentView(decorView);
			}
		});

	}


	/**
	 * Handles the logic of clicking on a notification which
	 * is related to a Lead and Not Responded
	 * @param activity
	 * @param intent
	 */
	public static void setNotRespondedLeadsClick(ActivityGroup activity,
			Intent intent) {

		// If another tab is showing, the flag is set before switching so it is already true when
		// tab 0 comes up.
		TabHost tbHost = MyDay.GetMyDayTabHost();
		if(tbHost.getCurrentTab() != 0)
		{
			MyDayNewLeads.loadNotResponded = true;
			tbHost.setCurrentTab(0);

		}

		// Notification extras use the keys "where", "module" and "count". They are passed on as
		// "whereClause", "module" and "message", which are the keys the list screen is started
		// with.
		String where = intent.getStringExtra("where");
		String moduleName = intent.getStringExtra("module");
		String count = intent.getStringExtra("count");

		Intent i = new Intent(activity,MyDayListView.class);
		i.putExtra("module", moduleName);
		i.putExtra("whereClause", where);
		i.putExtra("message", count);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window window = activity.getLocalActivityManager().startActivity("MyDayListActivity", i);
		View decorView = window.getDecorView();
		activity.setContentView(decorView);
	}

	/**
	 * Handles the logic of clicking on a notification which
	 * is related to a Lead and Not Responded   in NEW MyDay
	 * @param activity
	 * @param intent
	 */
	public static void setNotRespondedLeadsClickNew(ActivityGroup activity,
			Intent intent) {

		TabHost tbHost = NewMyDay.GetMyDayTabHost();
		if(tbHost.getCurrentTab() != 0)
		{
			NewMyDayNewLeads.loadNotResponded = true;
			tbHost.setCurrentTab(0);

		}

		String where = intent.getStringExtra("where");
		String moduleName = intent.getStringExtra("module");
		String count = intent.getStringExtra("count");

		Intent i = new Intent(activity,NewMyDayListView.class);
		i.putExtra("module", moduleName);
		i.putExtra("whereClause", where);
		i.putExtra("message", count);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window window = activity.getLocalActivityManager().startActivity("NewMyDayListActivity", i);
		View decorView = window.getDecorView();
		activity.setContentView(decorView);
	}

	/**
	 * Custom Processing for a EditText which is presented as a TextView on Activity,
	 * So that when pressed, the edit dialog will pop up.
	 */
	public static void setEditNoteClick( final Activity act, final TextView view )
	{
		view.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				final InputMethodManager imm = (InputMethodManager) act.getSystemService( Context.INPUT_METHOD_SERVICE );
				// The keyboard of the tapped view's window is hidden before the dialog opens.
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				
				final Dialog dialog = new Dialog(act);
	            dialog.setTitle("Edit Note:");
	            dialog.setContentView(R.layout.note_edit_dialog);
	            dialog.show();
	            // The field can only be looked up after setContentView, because it comes from the
	            // dialog's layout.
	            final EditText note = (EditText)dialog.findViewById(R.id.note_text);
	            note.setText(view.getText());
	            // This puts the cursor after the existing text so typing appends.
	            note.setSelection(note.getText().length());
	            
	            // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown.
	            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	            
	            Button done = (Button)dialog.findViewById(R.id.save_button);
	            done.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						view.setText(note.getText().toString());
						// The keyboard is hidden while the dialog still exists, because its window
						// token comes from the note field.
						hideKeypad(act, note);
						dialog.cancel();
					}
				});
	            
	            Button back = (Button)dialog.findViewById(R.id.cancel_button);
	            back.setOnClickListener(new OnClickListener(){
	            	
	            	public void onClick(View v) {
	            		hideKeypad(act, note);
	            		dialog.cancel();
					}
	            	
	            });
			}
		});
		
	}
	
	/**
	 * Displays the note dialog for any note text view
	 * @param act
	 * @param layout
	 * @param view
	 * @param module
	 */
	public static void showNoteDialog(final Activity act, View layout, final TextView view, final String module)
	{
		layout.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				final Dialog dialog = new Dialog(act);
	            dialog.setTitle("Note:");
	            dialog.setContentView(R.layout.note_view_dialog);
	            dialog.show();
	            
	            final EditText noteEdit = (EditText)dialog.findViewById(R.id.note_edit);
	            final TextView noteText = (TextView)dialog.findViewById(R.id.note_text);
	            final TextView tapHere = (TextView)dialog.findViewById(R.id.tap_here_label);
	        	final RelativeLayout buttonsLayout = (RelativeLayout) dialog.findViewById(R.id.buttons_layout);
	            
	            // The dialog opens read-only. The edit box and buttons appear only after "tap
	            // here".
	            noteText.setText(view.getText());
	            
	            tapHere.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						// The edit box is refilled from the source view on each tap, so earlier
						// unsaved edits are dropped.
						noteEdit.setText(view.getText());
						noteText.setVisibility(View.GONE);
						noteEdit.setVisibility(View.VISIBLE);
						noteEdit.requestFocus();
						noteEdit.setSelection(noteEdit.getText().length());
						tapHere.setVisibility(View.GONE);
						buttonsLayout.setVisibility(View.VISIBLE);

						showKeypad(act, noteEdit);
					}
				});
	            
	            Button save = (Button)dialog.findViewById(R.id.save);
	            save.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						// The visible text is updated before the record save; a failed save puts the
						// text the dialog opened with back and keeps the dialog open.
						view.setText(noteEdit.getText().toString());
						
						try
						{
							String saved = "";
							// Modules are matched case-insensitively. A module not listed only
							// changes the on-screen text. A null module throws inside the try and
							// is shown as a failed save.
							if( module.equalsIgnoreCase("Opportunities"))
							{
								OppDetailView.opp.updateFieldValue("description", view.getText().toString());
								saved = OppDetailView.opp.save(false);
							}
							else if( module.equalsIgnoreCase("Meetings"))
							{
								ApptDetailView.appt.updateFieldValue("description", view.getText().toString());
								saved = ApptDetailView.appt.save(false);
							}
							else if( module.equalsIgnoreCase("Calls"))
							{
								CallDetailView.call.updateFieldValue("description", view.getText().toString());
								saved = CallDetailView.call.save(false);
							}
							else if( module.equalsIgnoreCase("Tasks"))
							{
								TaskDetailView.task.updateFieldValue("description", view.getText().toString());
								saved = TaskDetailView.task.save(false);
							}
							else if( module.equalsIgnoreCase("Cases"))
							{
								CaseDetailView.caseObj.updateFieldValue("description", view.getText().toString());
								saved = CaseDetailView.caseObj.save(false);
							}
							else if( module.equalsIgnoreCase("MeetingsRelatedOpp"))
							{
								ApptDetailView.opp.updateFieldValue("description", view.getText().toString());
								saved = ApptDetailView.opp.save(false);
							}
							else if( module.equalsIgnoreCase("CallsRelatedOpp"))
							{
								CallDetailView.opp.updateFieldValue("description", view.getText().toString());
								saved = CallDetailView.opp.save(false);
							}
							else if( module.equalsIgnoreCase("TasksRelatedOpp"))
							{
								TaskDetailView.opp.updateFieldValue("description", view.getText().toString());
								saved = TaskDetailView.opp.save(false);
							}
							else if( module.equalsIgnoreCase("CasesRelatedOpp"))
							{
								CaseDetailView.opp.updateFieldValue("description", view.getText().toString());
								saved = CaseDetailView.opp.save(false);
							}
							if( saved.equalsIgnoreCase("-1"))
								throw new Exception("Unable to Save.");
						}
						catch(Exception e)
						{
							AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
							view.setText(noteText.getText());
							AlertHelper.showAlert(act, "Unable to Save.", null, false);
							return;
						}
						
						hideKeypad(act, noteEdit);
						dialog.cancel();
					}
				});
	            
	            Button cancel = (Button)dialog.findViewById(R.id.cancel);
	            cancel.setOnClickListener(new OnClickListener(){
	            	
	            	public void onClick(View v) {
	            		hideKeypad(act, noteEdit);
	            		dialog.cancel();
					}
	            	
	            });
			}
		});
	}
	
	/**
	 * Hides the on screen keypad
	 * @param act
	 * @param editBox
	 */
	public static void hideKeypad( Activity act, EditText editBox )
	{
		InputMethodManager imm = (InputMethodManager) act.getSystemService( Context.INPUT_METHOD_SERVICE );
		imm.hideSoftInputFromWindow(editBox.getWindowToken(), 0);
	}
	
	/**
	 * Displays the on screen Keypad
	 * @param act
	 * @param editBox
	 */
	public static void showKeypad( Activity act, EditText editBox )
	{
		InputMethodManager imm = (InputMethodManager) act.getSystemService( Context.INPUT_METHOD_SERVICE );
		// This toggles the keyboard for the focused window and does not target editBox itself.
		imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0);
	}

}
