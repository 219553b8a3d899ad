package com.gc.materialdesign.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Stand-in for the Material Design library's Dialog: a title, a scrollable message and one button
 * that dismisses the dialog, built in code. The boolean says whether the user may cancel the
 * dialog (back key, touch outside). The views carry the framework ids android.R.id.title,
 * android.R.id.message and android.R.id.button1.
 */
public class Dialog extends android.app.Dialog {

	public Dialog(Context context, String title, String message, boolean cancelable, String buttonText) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(cancelable);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

		TextView titleView = new TextView(context);
		titleView.setId(android.R.id.title);
		titleView.setText(title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setPadding(0, 0, 0, padding);

		TextView messageView = new TextView(context);
		messageView.setId(android.R.id.message);
		messageView.setText(message);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(messageView);

		Button button = new Button(context);
		button.setId(android.R.id.button1);
		button.setText(buttonText);
		button.setOnClickListener(v -> dismiss());

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);
		root.addView(titleView);
		// Weight lets the message shrink and scroll so the button stays on screen.
		root.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.END;
		root.addView(button, buttonParams);
		setContentView(root);
	}
}
