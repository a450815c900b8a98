package com.garbetro.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.DatePicker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * DatePickerDialog that keeps the Holo spinner picker: Android 7.0 ignores the spinner mode of the
 * theme and shows the calendar, so there the picker's calendar delegate is swapped for the spinner one.
 */
public class FixedHoloDatePickerDialog extends DatePickerDialog {

    private static final String TAG = "FixedHoloDatePicker";

    public FixedHoloDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
            return;
        }
        try {
            DatePicker datePicker = getDatePicker();
            Field delegateField = DatePicker.class.getDeclaredField("mDelegate");
            delegateField.setAccessible(true);
            Class<?> spinnerDelegateClass = Class.forName("android.widget.DatePickerSpinnerDelegate");
            if (delegateField.get(datePicker).getClass() != spinnerDelegateClass) {
                datePicker.removeAllViews();
                Constructor<?> constructor = spinnerDelegateClass.getDeclaredConstructor(
                        DatePicker.class, Context.class, AttributeSet.class, int.class, int.class);
                constructor.setAccessible(true);
                delegateField.set(datePicker, constructor.newInstance(datePicker, context, null, android.R.attr.datePickerStyle, 0));
                datePicker.init(year, monthOfYear, dayOfMonth, this);
                datePicker.setCalendarViewShown(false);
                datePicker.setSpinnersShown(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }
}
