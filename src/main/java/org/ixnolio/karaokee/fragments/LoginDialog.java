/*
 * Shows a dialog that either authorizes against the server with a password or logs out, depending
 * on whether UserData holds a saved password. onCreate picks the matching style, and the main
 * button checks the saved password again on each click to choose between login and logout. Login
 * sends the password through Login.perform over the caller's reader and writer. The outcome is
 * passed on to the outer OnLogInOutListener.
 */
package org.ixnolio.karaokee.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ProgressBarIndeterminate;

import java.io.BufferedReader;
import java.io.PrintWriter;

import org.ixnolio.karaokee.R;
import org.ixnolio.karaokee.interfaces.OnLogInOutListener;
import org.ixnolio.karaokee.serverpart.Login;
import org.ixnolio.karaokee.utils.UserData;

public class LoginDialog extends Dialog {
	
	private LinearLayout content;
	private ProgressBarIndeterminate progress;
	private EditText passwordInput;
	private ButtonFlat cancelButton;
	private ButtonFlat loginButton;
	private OnLogInOutListener listener;
	
	/**
	 * The caller owns the server connection; this dialog only hands the reader and writer to
	 * Login.perform and checks the writer for errors.
	 */
	private BufferedReader input;
	private PrintWriter printwriter;
	
	public LoginDialog(Context context, BufferedReader input, PrintWriter printwriter, OnLogInOutListener listener) {
		super(context);
		this.listener = listener;
		this.input = input;
		this.printwriter = printwriter;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_dialog_layout);
		content = (LinearLayout) findViewById(R.id.contentBar);
		progress = (ProgressBarIndeterminate) findViewById(R.id.progress);
		
		cancelButton = (ButtonFlat) findViewById(R.id.cancelBtn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		passwordInput = (EditText) findViewById(R.id.password);
		loginButton = (ButtonFlat) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The choice is made at click time, so after logout() clears the password the same
				// button performs a login without rebuilding the dialog.
				if (UserData.getInstance(getContext()).getPassword() != null) {
					logout();
				} else {
					login();
				}
			}
		});
		
		if (UserData.getInstance(getContext()).getPassword() != null) {
			setLogoutStyle();
		} else {
			setLoginStyle();
		}
	}

	public void setLogoutStyle() {
		// The logout style hides the whole content bar, including the password field;
		// setLoginStyle makes both visible again.
		content.setVisibility(View.GONE);
		loginButton.setText(getContext().getResources().getString(R.string.logout));
		loginButton.setBackgroundColor(getContext().getResources().getColor(R.color.holo_red_light));
	}
	
	public void setLoginStyle() {
		content.setVisibility(View.VISIBLE);
		passwordInput.setVisibility(View.VISIBLE);
		loginButton.setText(getContext().getResources().getString(R.string.authorize));
		loginButton.setBackgroundColor(getContext().getResources().getColor(R.color.holo_green_light));
	}
	
	/**
	 * Both buttons stay disabled while a request is pending; only the wrong-password path
	 * re-enables them through loadingStop.
	 */
	private void loadingStart() {
		progress.setVisibility(View.VISIBLE);
		passwordInput.setEnabled(false);
		cancelButton.setEnabled(false);
		cancelButton.setAlpha(0.5f);
		loginButton.setEnabled(false);
	}
	
	private void loadingStop() {
		progress.setVisibility(View.INVISIBLE);
		passwordInput.setEnabled(true);
		cancelButton.setEnabled(true);
		cancelButton.setAlpha(1f);
		loginButton.setEnabled(true);
	}
	
	private void login() {
		// checkError flushes the writer and reports whether it has failed; if so, nothing is sent
		// and the listener gets onLogin(false, false).
		if (!printwriter.checkError()) {
			passwordInput.setError(null);
			loadingStart();
			final String password = passwordInput.getText().toString();
			Login.perform(password, input, printwriter, new OnLogInOutListener() {
				
				@Override
				public void onLogin(boolean socketOpen, boolean success) {
					// On success the password is saved and the dialog closes. On a wrong password
					// the dialog stays open with an error on the field. On a closed socket the
					// failure is reported and the dialog closes.
					if (socketOpen) {
						if (success) {
							UserData.getInstance(getContext()).savePassword(password);
							listener.onLogin(true, true);
							dismiss();
						} else {
							loadingStop();
							passwordInput.requestFocus();
							passwordInput.setError(getContext().getResources().getString(R.string.login_fail));
						}
					} else {
						listener.onLogin(false, false);
						dismiss();
					}
					
				}
				
				@Override
				public void onLogout() {
					
				}
			});
		} else {
			listener.onLogin(false,false);
			dismiss();
		}
		
	}
	
	private void logout() {
		// Clears the saved password and tells the listener; the dialog stays open in login style,
		// and this method writes nothing to the server.
		setLoginStyle();
		UserData.getInstance(getContext()).savePassword(null);
		this.listener.onLogout();
	}
}
