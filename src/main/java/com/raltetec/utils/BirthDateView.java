/*
 * Shows a birthdate label and opens a DatePickerDialog from its button. The chosen day is kept in
 * year, month and day and written into the label using the default locale's long date format. The
 * date is then passed to an optional listener. setDate loads an existing date the same way without
 * notifying the listener.
 */
package com.raltetec.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltetec.app.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BirthDateView extends LinearLayout
{
    private OnDateSelectedListener dateSelectedListener = null;

    /**
     * Seed the picker's initial day; month uses Calendar's zero-based months, so 0 is January.
     */
    private int year = -1;
    private int month = -1;
    private int day = -1;

    private View pickerButton;
    private TextView dateText;

    public BirthDateView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    private void initViews()
    {
        inflate(getContext(), R.layout.birthdate, this);

        pickerButton = findViewById(R.id.birthDateBtn);
        dateText = (TextView) findViewById(R.id.birthDateTxt);

        Calendar calendar = Calendar.getInstance();
        // Until a date is set or picked, the picker opens on today's day and month twenty years
        // back.
        year = calendar.get(Calendar.YEAR) - 20;
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        pickerButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens on the stored fields, so reopening shows the last chosen or set date.
                DatePickerDialog picker = new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int y, int m, int d)
                    {
                        if (pickerButton == null)
                            return;

                        year = y;
                        month = m;
                        day = d;

                        // Built from the current instant with only year, month and day replaced,
                        // so the Date passed on carries the current time of day.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);

                        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                        dateText.setText(view.getContext().getString(R.string.birthdate) + " : " + df.format(calendar.getTime()));

                        if (dateSelectedListener != null)
                            dateSelectedListener.onDateSelected(calendar.getTime());
                    }
                }, year, month, day);
                picker.show();

                // Caps the picker at today minus eighteen years, so later days cannot be chosen.
                Calendar maxCal = Calendar.getInstance();
                maxCal.set(Calendar.YEAR, maxCal.get(Calendar.YEAR) - 18);

                picker.getDatePicker().setMaxDate(maxCal.getTimeInMillis());
            }
        });
    }

    /**
     * A null date returns at once, leaving the fields and label as they were.
     */
    public void setDate(Date date)
    {
        if(date == null)
            return;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        dateText.setText(getContext().getString(R.string.birthdate) + " : " + df.format(cal.getTime()));
    }

    /**
     * Recolors only the label: red for an error, colorPrimary otherwise.
     */
    public void setError(boolean hasError)
    {
        dateText.setTextColor(hasError ? ContextCompat.getColor(getContext(), R.color.red) : ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener)
    {
        dateSelectedListener = listener;
    }

    /**
     * Listener interface for when a date is selected.
     */
    public interface OnDateSelectedListener
    {
        void onDateSelected(Date date);
    }
}
