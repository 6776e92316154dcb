/*
 * A checkbox preference whose title can wrap over several lines. The four constructors only
 * forward their arguments to the matching superclass constructors.
 */
package com.belvadex.rayyan;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}


	/**
	 * Runs after super, so this is the last change made to the bound title. Layouts with no
	 * android.R.id.title view are left unchanged.
	 */
	@Override
	public final void onBindViewHolder(final PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		// Let long titles wrap instead of being cut to one line.
		TextView title = (TextView) holder.findViewById(android.R.id.title);
		if (title != null) {
			title.setSingleLine(false);
		}
	}

}
