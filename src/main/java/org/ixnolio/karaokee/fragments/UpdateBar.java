/*
 * Shows a dialog with no title that cannot be cancelled by back or outside touches, and displays a
 * running count.
 */
package org.ixnolio.karaokee.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import org.ixnolio.karaokee.R;

public class UpdateBar extends Dialog {

	private TextView progress;

	public UpdateBar(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.updatebar_layout);
		progress = (TextView) findViewById(R.id.counter);
	}

	/**
	 * Only works after onCreate has run, because the counter view is looked up there.
	 */
	public void update(int count){
		progress.setText(count+"");
	}
}
