/*
 * The click listener set in the constructor opens a DatePickerDialog on today's date every time,
 * not on the date already shown, and writes the pick back as this view's text.
 */
package com.rennotia.jingbo.transport.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * A date field: a tap opens a date picker and the chosen day shows as yyyy-M-d. Empty text means
 * no date is set.
 */
public class MyDatePicker extends TextView {

	public MyDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar now = Calendar.getInstance();
				new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// DatePicker months start at 0, hence the +1, so month index 2 shows as 3;
						// single-digit months and days get no leading zero.
						setText(year + "-" + (month + 1) + "-" + day);
					}
				}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}
}
