/*
 * Lists the history records of the current opportunity, the static OppDetailView.historyList
 * array, and opens a matching detail screen when a row is picked. A private ArrayAdapter fills
 * each row through populateListeItem and tags the row view with its array position as a string.
 * Both the list's item click and the row's own click listener parse that tag and call loadDetail.
 * loadDetail hands the chosen record to the target screen through a static field on that screen's
 * class, then starts it for a result. On RESULT_OK the parent OppDetailView refreshes its views;
 * any other result redraws only the remembered row from its array entry.
 */
package alraLor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.bean.Appointment;
import alraLor.bean.Call;
import alraLor.bean.Case;
import alraLor.bean.Note;
import alraLor.bean.SugarBean;
import alraLor.bean.Task;
import alraLor.helper.AlertHelper;
import alraLor.helper.DateHelper;
import alraLor.helper.HtmlHelper;
import alraLor.helper.MemoryHelper;

public class OppDetailViewHistory extends Activity implements AdapterView.OnItemClickListener{
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opp_detail_history);
        
        if(OppDetailView.opp==null){
        	AlertHelper.showAlert(this,"History: Error!", "Opp is Null", true);
        	return;
        }
        
        TextView historyLabel = (TextView) findViewById(R.id.history_label);
        
        
        historyLabel.setTypeface(Typeface.createFromAsset(this.getAssets(),"georgia.ttf"));
        
        // The adapter keeps the same array reference as OppDetailView.historyList, so
        // refreshSelectedRecord reads the entries this list shows as long as that array is not
        // replaced.
        HistoryListAdapter adapter=new HistoryListAdapter(this, R.layout.opp_detail_history_cell, OppDetailView.historyList);
		
        ListView listTable = (ListView) findViewById(R.id.historyListTable);
        listTable.setOnItemClickListener(this);
		listTable.setAdapter(adapter);
        
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        MemoryHelper.cleanMemory(findViewById(R.id.rootView));
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
		
		// The row's tag picks the record, not the position argument; getView sets it to the
		// position as a string, so the fourth row carries "3".
		loadDetail(Integer.parseInt((String)v.getTag()), v);
	}
	
	private void loadDetail(int recNum, View v) {
		// The index and row are stored before launching so onActivityResult can redraw this row
		// when the detail screen returns.
		selectedRec=recNum;
		selectedRow=v;
		Intent intent = null;
		// Module names are matched ignoring case. Emails, or any other unmatched module, leaves
		// intent null and opens nothing, though the row is still recorded as selected.
		if(OppDetailView.historyList[recNum].moduleName.equalsIgnoreCase("Calls")) {
			// The record is handed over by assigning the target class's static field, and the
			// intent carries no extras; the cast depends on the module name matching the bean's
			// type.
			CallDetailView.call = (Call) OppDetailView.historyList[recNum];
			intent = new Intent(this, CallDetailView.class);
		}else if(OppDetailView.historyList[recNum].moduleName.equalsIgnoreCase("Meetings")) {
			ApptDetailView.appt = (Appointment) OppDetailView.historyList[recNum];
			intent = new Intent(this, ApptDetailView.class);
		}else if(OppDetailView.historyList[recNum].moduleName.equalsIgnoreCase("Tasks")) {
			TaskDetailView.task = (Task) OppDetailView.historyList[recNum];
			intent = new Intent(this, TaskDetailView.class);
		}else if(OppDetailView.historyList[recNum].moduleName.equalsIgnoreCase("Notes")) {
			NoteEditView.note = (Note) OppDetailView.historyList[recNum];
			intent = new Intent(this, NoteEditView.class);		
		}else if(OppDetailView.historyList[recNum].moduleName.equalsIgnoreCase("Cases")) {
			CaseDetailView.caseObj = (Case) OppDetailView.historyList[recNum];
			intent = new Intent(this, CaseDetailView.class);		
		}
		if(intent != null){
			// FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing instance of the
			// target in the task instead of stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
			// Request code 1 is the only one used, and onActivityResult does not check it.
			startActivityForResult(intent, 1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK makes getParent() be cast to OppDetailView, so this branch relies on that
		// parent.
		if(resultCode == Activity.RESULT_OK) 
			((OppDetailView)this.getParent()).refreshViews();
		else
			refreshSelectedRecord();
	}
	
	private void refreshSelectedRecord() 
	{
		// selectedRow stays null until a row has been opened, so a result arriving before that
		// changes nothing.
		if(selectedRow != null){
			SugarBean beanObject=OppDetailView.historyList[selectedRec];
            if(beanObject!=null)
                populateListeItem(selectedRow,beanObject);
		}
		
	}
	
	private class HistoryListAdapter extends ArrayAdapter<SugarBean>{
		
		private SugarBean[] items;
		private int textViewResourceId;
		public HistoryListAdapter(Context context, int textViewResourceId, SugarBean[] items) {
			
			super(context, textViewResourceId, items);
			this.items = items;
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			SugarBean beanObject=items[position];
			if(v == null) {
				LayoutInflater inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflator.inflate(textViewResourceId, null);
			}
			RelativeLayout row = (RelativeLayout) v.findViewById(R.id.tableRow);
			
			// A null entry gets no text, tag or click listener here.
			if(beanObject != null){
				populateListeItem(v, beanObject);
				v.setTag("" + position);
				row.setOnClickListener(new OnClickListener() {
				
					@Override
					public void onClick(View v) {
						
						loadDetail(Integer.parseInt((String)v.getTag()), v);
					}
				});
			}
			return v;
		}
	}
	
	/**
	 * Fills the name, detail and icon of a row view. It serves both getView and
	 * refreshSelectedRecord, so a changed record can be redrawn in place without rebuilding the
	 * list.
	 */
	private void populateListeItem(View v, SugarBean beanObject) {
		
		TextView name = (TextView) v.findViewById(R.id.name);
		TextView detail = (TextView) v.findViewById(R.id.details);
		ImageView icon = (ImageView) v.findViewById(R.id.icon_image);
		
		if(name!=null) {name.setText("Subject: " + HtmlHelper.spannedString(beanObject.fields.get("name").value));}
		if(detail!=null) {
			// The shown date depends on the module: date_start for Meetings and Calls, date_due
			// for Tasks, and date_entered for every other module.
			String dateField = "date_entered";
			if (beanObject.moduleName.equalsIgnoreCase("Meetings") || beanObject.moduleName.equalsIgnoreCase("Calls"))
				dateField = "date_start";
			if (beanObject.moduleName.equalsIgnoreCase("Tasks"))
				dateField = "date_due";
            String text = "";
            if (!(beanObject.moduleName.equalsIgnoreCase("Notes") || beanObject.moduleName.equalsIgnoreCase("Emails")))
                text = beanObject.fields.get("status").value + "   ";
            text += DateHelper.toDisplay(beanObject.fields.get(dateField).value);
            detail.setText(text);
        }
		// A module with no branch here leaves the image view as it was, which for a reused row is
		// the icon it already had.
		if(icon!=null){
			if(beanObject.moduleName.equalsIgnoreCase("Calls")) {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.calls_icon));
			}else if(beanObject.moduleName.equalsIgnoreCase("Meetings")) {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.appt_icon));
			}else if(beanObject.moduleName.equalsIgnoreCase("Tasks")) {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.task_icon));
			}else if(beanObject.moduleName.equalsIgnoreCase("Emails")) {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.mail_icon));
			}else if(beanObject.moduleName.equalsIgnoreCase("Notes")) {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.note_icon));
			}else if(beanObject.moduleName.equalsIgnoreCase("Cases")) {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.case_icon));
			}
		}
	}

	/**
	 * Index into historyList and the row view of the last record opened; loadDetail sets both and
	 * refreshSelectedRecord reads them.
	 */
	private int selectedRec;
	private View selectedRow = null;
}
