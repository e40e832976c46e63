// Stand-in for the fourmob date picker: a support DialogFragment that shows the platform's
// android.app.DatePickerDialog and hands the chosen date to the app's listener.
package com.fourmob.datetimepicker.date;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

public class DatePickerDialog extends DialogFragment {

	public interface OnDateSetListener {
		void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day);
	}

	private OnDateSetListener listener;
	private int year, month, day, firstDayOfWeek;
	private boolean closeOnSingleTapDay;

	/**
	 * vibrate is ignored: the platform picker gives no haptic feedback of its own.
	 */
	public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day, boolean vibrate) {
		DatePickerDialog dialog = new DatePickerDialog();
		dialog.listener = listener;
		dialog.year = year;
		dialog.month = month;
		dialog.day = day;
		return dialog;
	}

	public void setCloseOnSingleTapDay(boolean closeOnSingleTapDay) {
		this.closeOnSingleTapDay = closeOnSingleTapDay;
	}

	public void setFirstDayOfWeek(int firstDayOfWeek) {
		this.firstDayOfWeek = firstDayOfWeek;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(),
				new android.app.DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int y, int m, int d) {
						listener.onDateSet(DatePickerDialog.this, y, m, d);
					}
				}, year, month, day);
		if (firstDayOfWeek != 0)
			dialog.getDatePicker().setFirstDayOfWeek(firstDayOfWeek);
		// A tap on a day sets the date and closes the picker without the OK button.
		if (closeOnSingleTapDay)
			dialog.getDatePicker().setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int y, int m, int d) {
					listener.onDateSet(DatePickerDialog.this, y, m, d);
					dismiss();
				}
			});
		return dialog;
	}
}
