/*
 * Static helpers that build a form from top to bottom. column must come first: it replaces the
 * activity's content with a dark ScrollView and returns the column. Each later call appends one
 * view to that column in call order and takes its context from it. show recolours and retexts an
 * existing status line.
 */
package com.zy.pythontest;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Builds the dark sign-in forms in code, in the colours of AppUtils.showStoppedScreen.
 */
final class FormViews {
    /**
     * The input types choose the keyboard: EMAIL and PASSWORD are text variants, with PASSWORD
     * masking what is typed, and CODE asks for a number keypad.
     */
    static final int EMAIL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    static final int CODE = InputType.TYPE_CLASS_NUMBER;

    private FormViews() {
    }

    /** Sets a scrolling column with the title as the activity's content and returns the column. */
    static LinearLayout column(Activity activity, String title) {
        // This is 24 dp in pixels, truncated: at density 2.75 it is 66 px, and the column's top
        // padding is double that, 132 px.
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(padding, padding * 2, padding, padding);
        TextView heading = new TextView(activity);
        heading.setText(title);
        heading.setTextSize(22.0f);
        heading.setTextColor(Color.parseColor("#F9FAFB"));
        heading.setPadding(0, 0, 0, padding);
        column.addView(heading);
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(Color.parseColor("#090D16"));
        // A ScrollView takes a single child, so the column holds all the form's views and the
        // scroll view only scrolls it.
        scroll.addView(column);
        activity.setContentView(scroll);
        return column;
    }

    static EditText field(LinearLayout column, String hint, int inputType) {
        EditText field = new EditText(column.getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setTextColor(Color.parseColor("#F9FAFB"));
        field.setHintTextColor(Color.parseColor("#6B7280"));
        column.addView(field);
        return field;
    }

    static Button button(LinearLayout column, String text) {
        Button button = new Button(column.getContext());
        button.setText(text);
        column.addView(button);
        return button;
    }

    static TextView status(LinearLayout column) {
        TextView status = new TextView(column.getContext());
        status.setTextSize(14.0f);
        status.setTextColor(Color.parseColor("#9CA3AF"));
        // These 16s are raw pixels and are not scaled by density, unlike the column padding.
        status.setPadding(0, 16, 0, 16);
        column.addView(status);
        return status;
    }

    static void show(TextView status, String color, String text) {
        status.setTextColor(Color.parseColor(color));
        status.setText(text);
    }
}
