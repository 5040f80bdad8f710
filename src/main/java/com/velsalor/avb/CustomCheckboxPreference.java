/*
 * Shows a checkbox preference whose title can wrap over several lines instead of being cut to one.
 */
package com.velsalor.avb;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * Runs each time the list binds this row, so the change is reapplied to recycled views.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Allow multiline titles
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        // The title view is changed only if the bound layout has one; setSingleLine(false) lets it
        // wrap.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
