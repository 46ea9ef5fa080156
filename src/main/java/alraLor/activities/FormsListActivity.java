/*
 * Lists document packets and forms in two lists, with rows that open the matching PDF. loadData
 * counts each module's records on a worker thread, fetches that many, and then posts back to the
 * shared Handler to dismiss the progress dialog and bind one FormsListAdapter per list. Tapping a
 * row first checks connectivity, then resolves a PDF path on another worker thread from the
 * current opportunity id and the row id. That path is kept in the shared fileName field, which
 * onActivityResult later reuses when request code 2 returns.
 */
package alraLor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.bean.CfmDocumentPacket;
import alraLor.bean.CfmForms;
import alraLor.bean.SugarBean;
import alraLor.bean.UserPreferences;
import alraLor.helper.AlertHelper;
import alraLor.helper.ConnectionHelper;
import alraLor.helper.FormHelper;
import alraLor.helper.MemoryHelper;

public class FormsListActivity extends Activity {

	private ProgressDialog dialog;
	private SugarBean[] DocPackets, Forms;
	private FormsListAdapter adapter;
	private ListView docPacketsList, formsList;
	/**
	 * where stays null in this code, so retrieveAll gets no filter; fileName is written by the
	 * row-click worker thread and read by the posted runnable and by onActivityResult.
	 */
	private String where = null, fileName = null;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foms_list_view);

		// Shown before loadData starts and dismissed only in the runnable it posts back.
		dialog = ProgressDialog.show(this, null, "Loading...");

		docPacketsList = (ListView) findViewById(R.id.doc_packets_list);
		formsList = (ListView) findViewById(R.id.forms_list);

		loadData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Release memory held by the views
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}

	public void loadData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				CfmDocumentPacket cfmDocPacket = new CfmDocumentPacket(FormsListActivity.this);
				long total;
				try {
					// The count becomes the fetch limit below; if counting throws, -1 is passed on
					// as the limit instead.
					total = cfmDocPacket.getRecordsCount("", false);
				} catch (Exception e) {
					total = -1;
					AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
				}
				try {
					DocPackets = cfmDocPacket.retrieveAll(where, null, 0, (int) total);
				} catch (Exception e) {
					// An empty array, rather than null, lets the adapter still be built and show
					// no rows.
					DocPackets = new SugarBean[0];
					AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
				}

				CfmForms cfmFroms = new CfmForms(FormsListActivity.this);
				try {
					total = cfmFroms.getRecordsCount("", false);
				} catch (Exception e) {
					total = -1;
					AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
				}
				try {
					Forms = cfmFroms.retrieveAll(where, null, 0, (int) total);
				} catch (Exception e) {
					Forms = new SugarBean[0];
					AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
				}

				// The adapters and the dialog are touched only through the Handler, which was
				// created with the activity, so the UI work runs on that thread's looper rather
				// than on this worker.
				handler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						adapter = new FormsListAdapter(FormsListActivity.this, R.layout.forms_list_cell, DocPackets);
						docPacketsList.setAdapter(adapter);
						// The adapter field is overwritten, so it ends up holding only the forms
						// adapter.
						adapter = new FormsListAdapter(FormsListActivity.this, R.layout.forms_list_cell, Forms);
						formsList.setAdapter(adapter);
					}
				});
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2 && fileName != null) {
			// The server base comes from stripping "/soap.php" off the stored url, so a url of
			// host/crm/soap.php yields host/crm/ followed by fileName.
			FormHelper.openPdfForm(this, fileName, UserPreferences.url.replaceAll("/soap.php", "") + "/"
					+ fileName, handler);
		}
	}

	private class FormsListAdapter extends ArrayAdapter<SugarBean> {
		private SugarBean[] items;
		private int textViewResourceId;

		public FormsListAdapter(Context context, int textViewResourceId, SugarBean[] items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// items is the same array handed to the superclass, indexed directly by row position.
			final SugarBean beanObject = items[position];
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(textViewResourceId, null);
			}

			final RelativeLayout row = (RelativeLayout) v.findViewById(R.id.tableRow);
			if (beanObject != null) {
				TextView name = (TextView) v.findViewById(R.id.name);
				if (name != null) {
					String formName ;
					// Form rows take document_name and decode HTML entities in it; every other
					// module shows the raw name field.
					if(beanObject.moduleName.equalsIgnoreCase("CFM_Forms")){
						formName=Html.fromHtml(beanObject.fields.get("document_name").value).toString();
					}else{
						formName=beanObject.fields.get("name").value;
					}
					// An empty name clears the text a recycled row showed for its previous record.
					name.setText(formName);
				}
				v.setTag("" + position);

				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (ConnectionHelper.isOnline(FormsListActivity.this)) {
							dialog = ProgressDialog.show(FormsListActivity.this, null, "Loading...");
							new Thread(new Runnable() {
								@Override
								public void run() {
									// getPdfPath receives "true" only for document-packet rows and
									// "false" for all others.
									String packet="false" ;
									if(beanObject.moduleName.equalsIgnoreCase("CFM_DocumentPacket")){
										packet ="true";
									}
									// Relies on OppDetailView.opp already holding the opportunity
									// whose id scopes the lookup.
									fileName = FormHelper.getPdfPath(OppDetailView.opp.fields.get("id").value,
											beanObject.fields.get("id").value,packet);
									if (fileName != null && !fileName.equalsIgnoreCase("")) {

										// formViewOptions runs on this worker thread and receives
										// the handler for any UI work it does.
										FormHelper.formViewOptions(FormsListActivity.this, fileName, handler);
									}
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Both a null and an empty path count as missing; the
											// dialog is dismissed either way.
											if (fileName == null || fileName.equalsIgnoreCase("")) {
												AlertHelper.showAlert(FormsListActivity.this, "File Not Found",
														"Requested form is not available on the server at this moment.",
														false);
											}
											dialog.dismiss();
										}
									});
								}
							}).start();
						} else {
							AlertHelper.showAlert(FormsListActivity.this, "Network Problem",
									"No internet connection found.", false);
						}
					}
				});
			}
			return v;
		}
	}
}
