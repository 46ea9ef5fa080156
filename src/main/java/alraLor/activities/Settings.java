/*
 * Edits server settings kept in static UserPreferences fields: URL, username, password and three
 * Yes/No choices for live data, sync on launch and sync on save. Save copies the form into
 * UserPreferences. A worker thread then checks the values with ImportHelper.loadFromServer,
 * keeping them on success and clearing them on failure or when saving fails. After success,
 * live-data mode closes the screen; otherwise checkDB offers or starts a database download. A
 * particular admin username and password reveal two toggles that fill in preset server URLs.
 */
package alraLor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import alraLor.bean.UserPreferences;
import alraLor.db.DBConnection;
import alraLor.helper.AlertHelper;
import alraLor.helper.DatabaseDownloader;
import alraLor.helper.ImportHelper;
import alraLor.helper.MemoryHelper;

public class Settings extends Activity {

	private ProgressDialog dialog;
	private Spinner liveData, launchSync, saveSync;
	private EditText url, username, password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(Typeface.createFromAsset(getAssets(),"Swiss721SWA.ttf"));
		
		liveData = (Spinner) findViewById(R.id.live_data);
		launchSync = (Spinner) findViewById(R.id.launch_sync);
		saveSync = (Spinner) findViewById(R.id.save_sync);
		// Index 0 is "Yes" and index 1 is "No", so a true preference selects 0 and a false one
		// selects 1.
		String[] modeArray = new String[] { "Yes", "No" };
		ArrayAdapter<CharSequence> ddAdapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item, modeArray);
		ddAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		liveData.setAdapter(ddAdapter);
		launchSync.setAdapter(ddAdapter);
		saveSync.setAdapter(ddAdapter);

		Button save = (Button) findViewById(R.id.save_button);
		Button cancel = (Button) findViewById(R.id.cancel_button);
		url = (EditText) findViewById(R.id.url_edit);
		username = (EditText) findViewById(R.id.id_edit);
		password = (EditText) findViewById(R.id.pass_edit);
		
		// Expands a short URL entry once the field loses focus.
		url.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					setURL();
				}
			}
		});
		
		username.addTextChangedListener(checkAdminUrl);
		password.addTextChangedListener(checkAdminUrl);

		// Loads the stored preferences only if they are not already in memory.
		if (!UserPreferences.loaded) {
			UserPreferences.loadPrefernces(getApplicationContext());
		}

		liveData.setSelection(UserPreferences.liveData ? 0 : 1);
		// Choosing Yes for live data forces both sync choices to No and locks them; choosing No
		// unlocks them.
		liveData.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> av) {}

			@Override
			public void onItemSelected(AdapterView<?> av, View v,
					int pos, long id) {
				if (pos == 0) {
					launchSync.setSelection(1);
					saveSync.setSelection(1);
					launchSync.setEnabled(false);
					saveSync.setEnabled(false);
				} else {
					launchSync.setEnabled(true);
					saveSync.setEnabled(true);
				}
			}
		});

		launchSync.setSelection(UserPreferences.launchSync ? 0 : 1);
		saveSync.setSelection(UserPreferences.saveSync ? 0 : 1);

		if (UserPreferences.url != null) {
			url.setText(UserPreferences.url);
		}
		if (UserPreferences.userName != null) {
			username.setText(UserPreferences.userName);
		}
		if (UserPreferences.password != null) {
			password.setText(UserPreferences.password);
		}

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Expands the URL again in case focus never left the field before save was
				// pressed.
				setURL();
				UserPreferences.url = url.getText().toString().trim();
				UserPreferences.userName = username.getText().toString().trim();
				UserPreferences.password = password.getText().toString().trim();
				// Each boolean is true only when the selected spinner text contains "Yes".
				UserPreferences.saveSync = saveSync.getSelectedItem()
						.toString().contains("Yes");
				UserPreferences.liveData = liveData.getSelectedItem()
						.toString().contains("Yes");
				UserPreferences.launchSync = launchSync.getSelectedItem()
						.toString().contains("Yes");

				dialog = ProgressDialog.show(Settings.this, null,
						"Please Wait...");

				new Thread(new Runnable() {
					// Stays empty on success; the worker sets an error text before posting to the
					// UI thread.
					String msg = "";

					@Override
					public void run() {
						// The credentials are tested against the server before they are stored;
						// failing either step clears the stored preferences.
						if (ImportHelper.loadFromServer()) {
							if (!UserPreferences
									.save(getApplicationContext())) {
								UserPreferences
								.clear(getApplicationContext());
								msg = "Unable to Save.";
							}
						} else {
							UserPreferences
									.clear(getApplicationContext());
							msg = "Please check credentials and try again.";
						}
						handler.post(new Runnable() {

							@Override
							public void run() {
								dialog.dismiss();
								if (msg.equalsIgnoreCase("")) {
									setResult(RESULT_OK, new Intent());
									// Live-data mode needs no local database and closes at once;
									// otherwise a database is offered or downloaded.
									if (UserPreferences.liveData) {
										finish();
									} else {
										checkDB();
									}
								} else {
									AlertHelper.showAlert(Settings.this,
											"Error!", msg, false);
								}
							}
						});
					}
				}).start();
			}
		});
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		MemoryHelper.cleanMemory(findViewById(R.id.rootView));
	}

	/**
	 * Created with the activity, before onCreate, so the save thread can post to the UI thread.
	 */
	private Handler handler = new Handler();

	/**
	 * A value starting with "d" is taken as a short instance name and put into a full endpoint URL
	 * ending in /soap.php. Other values are left as they are, and a full URL starting with "https"
	 * is not wrapped again.
	 */
	public void setURL() {
		String url_txt = url.getText().toString();
		if (url_txt.startsWith("d")) {
			url.setText("https://crm-host.example/"+url_txt+"/soap.php");
		}
	}
	
	/**
	 * Runs on every change to the username or password field and shows the URL choice panel only
	 * for one admin login.
	 */
	public TextWatcher checkAdminUrl = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			final RelativeLayout choiceUrl = (RelativeLayout) findViewById(R.id.choiceAdminUrl);
			// Both checks ignore case: username "admin" and the fixed password text.
			if (username.getText().toString().equalsIgnoreCase("admin")
					&& password.getText().toString()
							.equalsIgnoreCase("ADMIN_PASSWORD_PLACEHOLDER")) {
				choiceUrl.setVisibility(View.VISIBLE);
				final ToggleButton demo = (ToggleButton) findViewById(R.id.toggleDemo);
				final ToggleButton nightly = (ToggleButton) findViewById(R.id.toggleNightly);
				// The two toggles exclude each other: checking one unchecks the other and writes
				// its preset URL. The listeners are attached again on each matching keystroke,
				// replacing the earlier ones.
				demo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							nightly.setChecked(false);
							url.setText("https://crm-host.example/demo/soap.php");
						}
					}
				});
				nightly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							demo.setChecked(false);
							url.setText("https://nightlybuild.crm-host.example/soap.php");
						}
					}
				});
			} else {
				// GONE hides the panel and frees its space in the layout.
				choiceUrl.setVisibility(View.GONE);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {}
	};

	/**
	 * If a local database opens, the user may download the latest one or cancel and close the
	 * screen; with none, the download starts at once.
	 */
	private void checkDB() {
		if (isDBAvailable()) {
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("Download Option");
			dialog.setMessage("Download latest Database");
			dialog.setButton("Download", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					DatabaseDownloader.downloadDatabase(Settings.this);
				}
			});
			dialog.setButton2("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

			dialog.show();
		} else {
			DatabaseDownloader.downloadDatabase(this);
		}
	}

	private boolean isDBAvailable() {
		// The database counts as available whenever DBConnection returns a non-null connection.
		return DBConnection.getConnection(this) != null;
	}
}
