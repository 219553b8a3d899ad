package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the Material Design library's ButtonRectangle: the same plain button as the
 * ButtonFlat stand-in (text and background colour from the layout, half opacity while disabled).
 */
public class ButtonRectangle extends ButtonFlat {

	public ButtonRectangle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
