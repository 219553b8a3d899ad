package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Stand-in for the Material Design library's ProgressBarIndeterminate: a horizontal progress bar
 * that always runs in indeterminate mode.
 */
public class ProgressBarIndeterminate extends ProgressBar {

	public ProgressBarIndeterminate(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setIndeterminate(true);
	}
}
