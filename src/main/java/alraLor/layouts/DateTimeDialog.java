package alraLor.layouts;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.Handler;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import alraLor.activities.ApptDetailView;
import alraLor.activities.CallDetailView;
import alraLor.activities.TaskDetailView;
import alraLor.helper.ActivityComHelper;
import alraLor.helper.AlertHelper;

/**
 * DateTimeDialog lets the user pick a date and then a time for a date field.
 * On an edit screen the picked value is written into the field in display form;
 * on a detail screen (reschedule) the record of the module is saved with the new date at once
 * and the parent tab host is told about it.
 */
public class DateTimeDialog {

	// display form of a date and time, as read back by DateHelper.toDB
	private static final String DISPLAY_FORMAT = "MM/dd/yyyy hh:mm a";

	private Activity act;
	private TextView view;
	private boolean reschedule;
	private String module;
	private Handler handler = new Handler();
	private ProgressDialog dialog;

	public DateTimeDialog() {
	}

	/*
	 * Tapping view opens the pickers. module is "Meetings", "Calls" or "Tasks" and picks the record
	 * that a reschedule saves.
	 */
	public void registerView(Activity act, TextView view, boolean reschedule, String module) {
		this.act = act;
		this.view = view;
		this.reschedule = reschedule;
		this.module = module;
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDatePicker();
			}
		});
	}

	private void showDatePicker() {
		final Calendar cal = Calendar.getInstance();
		// the pickers start at the field's current value; a button label or empty field starts at now
		try {
			cal.setTime(new SimpleDateFormat(DISPLAY_FORMAT, Locale.US).parse(view.getText().toString().trim()));
		} catch (Exception e) {
			cal.setTimeInMillis(System.currentTimeMillis());
		}

		new DatePickerDialog(act, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				cal.set(year, month, day);
				new TimePickerDialog(act, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker picker, int hour, int minute) {
						cal.set(Calendar.HOUR_OF_DAY, hour);
						cal.set(Calendar.MINUTE, minute);
						dateSelected(new SimpleDateFormat(DISPLAY_FORMAT, Locale.US).format(cal.getTime()));
					}
				}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show();
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void dateSelected(final String date) {
		if (!reschedule) {
			view.setText(date);
			return;
		}

		dialog = ProgressDialog.show(act, null, "Saving Record...");
		new Thread(new Runnable() {
			public void run() {
				try {
					// setReschedule sets the status "Scheduled", converts the date with DateHelper.toDB
					// and saves; "-1" means the save failed.
					String result = null;
					if (module.equalsIgnoreCase("Meetings"))
						result = ApptDetailView.appt.setReschedule(date);
					else if (module.equalsIgnoreCase("Calls"))
						result = CallDetailView.call.setReschedule(date);
					else if (module.equalsIgnoreCase("Tasks"))
						result = TaskDetailView.task.setReschedule(date);
					final String saveResult = result;

					handler.post(new Runnable() {
						public void run() {
							if (saveResult != null && !saveResult.equalsIgnoreCase("-1"))
								// the host shows the new date and status in its header
								ActivityComHelper.sendMessageToParent(act, date, "Scheduled");
							else
								AlertHelper.showAlert(act, "Unable to Save.", null, false);
							dialog.dismiss();
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						public void run() {
							AlertHelper.showAlert(act, e.getClass().getCanonicalName(), e.getMessage(), false);
							dialog.dismiss();
						}
					});
				}
			}
		}).start();
	}
}
