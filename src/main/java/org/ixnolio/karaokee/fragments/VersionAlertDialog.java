/*
 * Shows a modal, untitled layout whose only way out is the OK button, which closes the dialog and
 * reports false to the version listener.
 */
package org.ixnolio.karaokee.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.ixnolio.karaokee.R;
import org.ixnolio.karaokee.serverpart.CheckVersion.VersionCheckListener;

/**
 * Tells that the player's version is not the app's; OK hands that to the listener.
 */
public class VersionAlertDialog extends Dialog {

	private VersionCheckListener listener;

	public VersionAlertDialog(Context context, VersionCheckListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, because Android refuses window
		// features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back and outside touches cannot close the dialog, so the listener always hears the
		// answer through OK.
		setCancelable(false);
		setContentView(R.layout.version_alert_dialog_layout);
		findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onVersionCheck(false);
			}
		});
	}
}
