/*
 * Drives a remote karaoke player over one socket: the screen starts on a connection-check
 * fragment, and each new socket is version-checked, logged in, and then either refreshes the song
 * list or shows the main song list with a right-hand sliding menu. The socket, reader and writer
 * are shared fields used by every player, playlist, lyrics and options command, and most commands
 * first test writer.checkError() and otherwise fall back to the connection page. Typing in the
 * filter field goes through a two-step timer so that one search runs after the text settles. The
 * flags afterPause, update and isConnectionLost decide how a socket result is reported: as a
 * reconnect after pause, as a song-list update, or on the connection fragment.
 */
package org.ixnolio.karaokee;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.ixnolio.karaokee.adapters.SongsListAdapter.OnSearchFinished;
import org.ixnolio.karaokee.custom.ProgressBar;
import org.ixnolio.karaokee.fragments.CheckConnectionFragment;
import org.ixnolio.karaokee.fragments.CheckConnectionFragment.SongUpdateCaller;
import org.ixnolio.karaokee.fragments.CheckConnectionFragment.StartSocketCaller;
import org.ixnolio.karaokee.fragments.CurrentlyPlayingFragment;
import org.ixnolio.karaokee.fragments.CurrentlyPlayingFragment.PlaylistUpdateCaller;
import org.ixnolio.karaokee.fragments.LoginDialog;
import org.ixnolio.karaokee.fragments.MainFragment;
import org.ixnolio.karaokee.fragments.OptionsFragment;
import org.ixnolio.karaokee.fragments.PlayListsFragment;
import org.ixnolio.karaokee.fragments.UpdateBar;
import org.ixnolio.karaokee.fragments.VersionAlertDialog;
import org.ixnolio.karaokee.interfaces.FragmentSetListener;
import org.ixnolio.karaokee.interfaces.InterfaceManipulationsListener;
import org.ixnolio.karaokee.interfaces.OnLogInOutListener;
import org.ixnolio.karaokee.interfaces.OnOptionsGetListener;
import org.ixnolio.karaokee.interfaces.OnPlayListSelectedListener;
import org.ixnolio.karaokee.interfaces.OnSongListUploadFinishedListener;
import org.ixnolio.karaokee.models.ConnectData;
import org.ixnolio.karaokee.models.Options;
import org.ixnolio.karaokee.models.Song;
import org.ixnolio.karaokee.serverpart.CheckVersion;
import org.ixnolio.karaokee.serverpart.CheckVersion.VersionCheckListener;
import org.ixnolio.karaokee.serverpart.Login;
import org.ixnolio.karaokee.serverpart.OptionsControl;
import org.ixnolio.karaokee.serverpart.OptionsControl.OptionsControler;
import org.ixnolio.karaokee.serverpart.PlayerControl;
import org.ixnolio.karaokee.serverpart.PlayerControl.PlayerManager;
import org.ixnolio.karaokee.serverpart.PlaylistManger;
import org.ixnolio.karaokee.serverpart.PlaylistManger.LyricsGetListener;
import org.ixnolio.karaokee.serverpart.PlaylistManger.PlaylistManagerListener;
import org.ixnolio.karaokee.serverpart.SongsUpdater;
import org.ixnolio.karaokee.serverpart.StartSocket;
import org.ixnolio.karaokee.serverpart.StartSocket.OnSocketCreatedListener;
import org.ixnolio.karaokee.utils.Connection;
import org.ixnolio.karaokee.utils.ScreenOrientation;
import org.ixnolio.karaokee.utils.UserData;
import org.ixnolio.karaokee.utils.ViewUtils;

public class BaseActivity extends Activity implements StartSocketCaller, SongUpdateCaller, OnClickListener,
		InterfaceManipulationsListener, OnSocketCreatedListener, OnLogInOutListener, OnPlayListSelectedListener,
		PlayerManager, PlaylistUpdateCaller, OptionsControler, OnSearchFinished, FragmentSetListener {
	/**
	 * Timer period in milliseconds for the search filter. A search runs only when one firing finds
	 * the text equal to the previous firing's value, so a new text is searched about two periods
	 * (1400 ms) after the last keystroke, or one period if it equals the last settled text.
	 */
	private static final int WAIT_BEFORE_SEARCH = 700;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_activity);
		// The orientation helper must exist before setOrientation, which writes the chosen value
		// into it.
		screenOrientation = ScreenOrientation.getInstance(this);
		setOrientation(screenOrientation.getOrientation());

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// These static colours are read before init(), which paints both "all" buttons as selected
		// with COLOR_PRESSED and TEXT_COLOR_PRESSED.
		COLOR_DEFAULT = getResources().getColor(android.R.color.transparent);
		COLOR_PRESSED = getResources().getColor(R.color.white_default);
		TEXT_COLOR_DEFAULT = getResources().getColor(R.color.white_default);
		TEXT_COLOR_PRESSED = getResources().getColor(R.color.blue_pressed);

		// The menu is still null here, so only the portrait or landscape button bar is switched.
		adapteViewsForOrientation();

		init();
		// The connection-check fragment is shown first; it calls back startSocket and startUpdate
		// on this activity.
		setFragment(checkConnectionFragment);
	}

	/**
	 * Shows only the button bar that matches the current orientation and, once the sliding menu
	 * exists, recomputes its offset from the current display width.
	 */
	private void adapteViewsForOrientation() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			findViewById(R.id.buttonsBarLand).setVisibility(View.GONE);
			findViewById(R.id.buttonsBar).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonsBar).requestLayout();
		} else {
			findViewById(R.id.buttonsBar).setVisibility(View.GONE);
			findViewById(R.id.buttonsBarLand).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonsBarLand).requestLayout();
		}
		if (menu != null) {
			menu.setBehindOffset(getOffset());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Views are adapted before the superclass call, so the bar swap and the menu offset follow
		// the configuration that has just been delivered.
		adapteViewsForOrientation();

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * isConnectionLost is set by generateConnectionPage and picks the second argument of
	 * setConnectionStatus; afterPause is set in onPause and cleared once a reconnect result
	 * arrives; update is set by updateList and cleared when that update starts or its socket
	 * fails.
	 */
	private boolean isConnectionLost, afterPause, update;

	/**
	 * Builds every fragment and wires its callbacks to this activity, then binds the views;
	 * onCreate relies on checkConnectionFragment existing before it calls setFragment.
	 */
	public void init() {
		checkConnectionFragment = new CheckConnectionFragment();
		generateMainFragment();
		playlistsFragment = new PlayListsFragment();
		playlistsFragment.setOnPlayListSelectedListener(this);
		playlist = new CurrentlyPlayingFragment();
		playlist.setPlayerManager(this);
		playlist.setPlaylistUpdateCaller(this);
		optionsFragment = new OptionsFragment();
		optionsFragment.setOptionsControler(this);

		customBar = (RelativeLayout) findViewById(R.id.customBar);
		shadow = (LinearLayout) findViewById(R.id.shadow);
		// The top bar stays hidden while the connection page is shown and comes back through
		// showBar.
		hideBar();

		contentBar = (HorizontalScrollView) findViewById(R.id.content);

		title = (TextView) findViewById(R.id.title);

		progress = (RelativeLayout) findViewById(R.id.progress);

		backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		hideBackButton();

		searchButton = (ImageButton) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(this);

		slideButton = (ImageButton) findViewById(R.id.slideButton);
		slideButton.setOnClickListener(this);

		updatingBar = (LinearLayout) findViewById(R.id.updatingBar);
		loadingCount = (TextView) findViewById(R.id.counter);

		fragmentContainer = (FrameLayout) findViewById(R.id.dashboard_container);

		filterInput = (EditText) findViewById(R.id.filter);
		// Each text change feeds the debounce timer instead of searching at once.
		filterInput.addTextChangedListener(createSearchFilterWatcher());

		favorites = (ImageButton) findViewById(R.id.favoritesButton);
		favorites.setOnClickListener(this);
		artists = (ImageButton) findViewById(R.id.filterByArtistsButton);
		artists.setOnClickListener(this);
		byTitles = (ImageButton) findViewById(R.id.filterBySongsButton);
		byTitles.setOnClickListener(this);
		all = (ImageButton) findViewById(R.id.allButton);
		all.setOnClickListener(this);
		// "all" starts as the selected filter in both bars.
		all.setBackgroundColor(COLOR_PRESSED);

		favorites_land = (Button) findViewById(R.id.favoritesButtonLand);
		favorites_land.setOnClickListener(this);
		artists_land = (Button) findViewById(R.id.filterByArtistsButtonLand);
		artists_land.setOnClickListener(this);
		byTitles_land = (Button) findViewById(R.id.filterBySongsButtonLand);
		byTitles_land.setOnClickListener(this);
		all_land = (Button) findViewById(R.id.allButtonLand);
		all_land.setOnClickListener(this);
		all_land.setBackgroundColor(COLOR_PRESSED);
		all_land.setTextColor(TEXT_COLOR_PRESSED);

		// Starting lastCheckedId at the visible "all" button makes a press on it do nothing; the
		// other orientation's button has a different id, so pressing it re-applies the full list.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			lastCheckedId = all.getId();
		} else {
			lastCheckedId = all_land.getId();
		}

		Log.d("HEAP SIZE", Runtime.getRuntime().maxMemory() + " bytes");
	}

	/**
	 * pauseButton and stopButton live in the sliding menu and stay null until setSlidingMenu runs.
	 */
	private ImageButton all, artists, byTitles, favorites, slideButton, backButton, searchButton, pauseButton,
			stopButton;

	/**
	 * playListButton, loginButton, manageButton and updateSongListButton also come from the
	 * sliding menu layout and are set only in setSlidingMenu.
	 */
	private Button playListButton, all_land, byTitles_land, artists_land, favorites_land, loginButton, manageButton,
			updateSongListButton;

	private RelativeLayout customBar, progress;
	private TextView playListTitle, title, loadingCount;
	private LinearLayout shadow, updatingBar, changePlayList;
	/**
	 * Null until the first updateView; several methods test it or catch the NullPointerException
	 * before touching it.
	 */
	private SlidingMenu menu;
	private CheckConnectionFragment checkConnectionFragment;
	private MainFragment mainFragment;
	private PlayListsFragment playlistsFragment;
	/**
	 * One progress dialog field reused for reconnecting, playlist download and options download;
	 * each use replaces the previous instance.
	 */
	private ProgressBar loading;
	/**
	 * socket, reader and writer are always set together by a successful socket callback;
	 * closeSocket clears only socket, and commands keep testing writer.checkError() on the last
	 * writer.
	 */
	private Socket socket;
	private BufferedReader reader;
	private PrintWriter writer;
	private OptionsFragment optionsFragment;
	private CurrentlyPlayingFragment playlist;
	private EditText filterInput;
	private FrameLayout fragmentContainer;
	private HorizontalScrollView contentBar;

	/**
	 * Set by a successful onLogin and cleared by onLogout; the manage menu entry opens options
	 * only while it is true and shows the login dialog otherwise.
	 */
	private boolean isUserLogIn;
	private ScreenOrientation screenOrientation;

	/**
	 * Each call creates a fresh MainFragment with its callbacks wired, so any list, filter or
	 * playlist state of the previous one is dropped.
	 */
	private void generateMainFragment() {
		mainFragment = new MainFragment();
		mainFragment.setPlayerManager(this);
		mainFragment.setOnSearchFinished(this);
	}

	/**
	 * Places the main fragment and builds the sliding menu once, on the first updateView.
	 */
	private void setSlidingMenu() {
		try {
			// A commit after the activity state is saved throws IllegalStateException; the retry
			// allows state loss, and a second failure leaves the container unchanged.
			getFragmentManager().beginTransaction().replace(R.id.dashboard_container, mainFragment).commit();
		} catch (IllegalStateException e) {
			try {
				getFragmentManager().beginTransaction().replace(R.id.dashboard_container, mainFragment)
						.commitAllowingStateLoss();
			} catch (IllegalStateException e1) {

			}
		}
		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadowright);
		// Uses the same display-width rule as adapteViewsForOrientation, so both orientations get
		// a matching offset.
		menu.setBehindOffset(getOffset());
		menu.setFadeDegree(0.35f);
		// The menu slides in from the right and a swipe anywhere over the content can open it.
		menu.setMode(SlidingMenu.RIGHT);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		// The menu layout must be set before the findViewById lookups below, which search inside
		// it.
		menu.setMenu(R.layout.menu_frame);

		pauseButton = (ImageButton) menu.findViewById(R.id.pauseButton);
		pauseButton.setOnClickListener(this);
		stopButton = (ImageButton) menu.findViewById(R.id.stopButton);
		stopButton.setOnClickListener(this);
		playListButton = (Button) menu.findViewById(R.id.playlist);
		playListButton.setOnClickListener(this);
		loginButton = (Button) menu.findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		manageButton = (Button) menu.findViewById(R.id.manage);
		manageButton.setOnClickListener(this);
		changePlayList = (LinearLayout) menu.findViewById(R.id.changePlayList);
		changePlayList.setOnClickListener(this);
		playListTitle = (TextView) menu.findViewById(R.id.playlistName);
		updateSongListButton = (Button) menu.findViewById(R.id.updateSongList);
		updateSongListButton.setOnClickListener(this);
		menu.findViewById(R.id.aboutButton).setOnClickListener(this);
		menu.findViewById(R.id.exitBtn).setOnClickListener(this);
	}

	/**
	 * Shuts down each direction not yet shut down, ignoring any failure, then closes the socket.
	 * socket becomes null only when close succeeds, and later calls do nothing once it is null.
	 */
	private void closeSocket() {
		if (socket != null) {
			try {
				if (!socket.isInputShutdown()) {
					socket.shutdownInput();
				}
				if (!socket.isOutputShutdown()) {
					socket.shutdownOutput();
				}
			} catch (Exception e) {
			}
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * currentCombination holds the latest non-empty filter text; lastCombination holds the text
	 * seen at the previous timer firing and starts empty.
	 */
	private String currentCombination, lastCombination = "";

	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Set once a filter has run, so closing the search box knows the list must be reset with an
	 * empty filter.
	 */
	private boolean isFilterDirty;
	/**
	 * Id of the filter button that was last applied; the four filter cases compare against it to
	 * skip reloading the same view.
	 */
	private int lastCheckedId;
	private TextWatcher createSearchFilterWatcher() {
		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text, as when hideSearch clears the field, starts no timer and so triggers
				// no search.
				if (s.length() > 0) {
					currentCombination = s.toString();
					// Each keystroke cancels any pending timer and starts a new one, so only the
					// last text of a burst is searched.
					if (timer == null) {
						runTimer();
					} else {
						cancelTimer();
						runTimer();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
	}

	/**
	 * Each firing compares the current text with the previous firing's text. Example: typing "ab"
	 * leads the first firing to store "ab" and reschedule; the second finds "ab" unchanged and
	 * runs the filter.
	 */
	private void runTimer() {
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if (lastCombination.equals(currentCombination)) {
					if (currentCombination != "") {
						// Timer tasks run on a background thread, while filterRun changes views,
						// so it is posted to the UI thread.
						runOnUiThread(filterRun);
					}
					// cancelTimer nulls timer from inside its own task, so the next keystroke
					// builds a new Timer.
					cancelTimer();
				} else {
					lastCombination = currentCombination;

					cancelTimer();
					runTimer();
				}
			}
		};
		timer.schedule(timerTask, WAIT_BEFORE_SEARCH);
	}

	/**
	 * A cancelled java.util.Timer cannot be rescheduled, which is why the field is dropped and
	 * runTimer always creates a new one.
	 */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Locks the filter buttons, menu swipe and search button and shows progress while the main
	 * fragment filters; onSearchDone reverses this.
	 */
	final Runnable filterRun = new Runnable() {
		@Override
		public void run() {
			Log.d("FILTER", "perform filter");
			turnAllButtons(false);
			progress.setVisibility(View.VISIBLE);
			mainFragment.startLoading();
			// If the fragment throws NullPointerException, the exception is swallowed and
			// isFilterDirty keeps its previous value.
			try {
				mainFragment.performFilter(currentCombination);
				isFilterDirty = true;
			} catch (NullPointerException e) {

			}
		}
	};

	/**
	 * Show top bar wherein there are {@link #slideButton} and {@link #title}
	 */
	@Override
	public void showBar() {
		customBar.setVisibility(View.VISIBLE);
		shadow.setVisibility(View.VISIBLE);
	}

	/**
	 * Hide top bar wherein there are {@link #slideButton} and {@link #title}
	 */
	private void hideBar() {
		customBar.setVisibility(View.INVISIBLE);
		shadow.setVisibility(View.INVISIBLE);
	}

	@Override
	public void showBackButton() {
		backButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Hide back button in the custom bar
	 */
	public void hideBackButton() {
		backButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * The title text takes the place of the filter buttons, as on the options, playlists and
	 * playlist screens.
	 */
	public void hideButtonsBar() {
		contentBar.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);
	}

	/**
	 * Filter buttons return and the title is hidden, as on the main song list.
	 */
	public void showButtonBar() {
		title.setVisibility(View.GONE);
		contentBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Show search filter input field instead of filter buttons
	 */
	public void showSearch() {
		searchButton.setImageResource(R.drawable.ic_action_content_remove);
		contentBar.setVisibility(View.GONE);
		filterInput.setEnabled(true);
		filterInput.setVisibility(View.VISIBLE);
		// The field is focused before the soft keyboard is forced up, so typed text goes into it.
		filterInput.requestFocus();
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
				InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Hide search filter input field
	 */
	public void hideSearch() {
		ViewUtils.hideSoftKeyboard(this);
		progress.setVisibility(View.INVISIBLE);
		searchButton.setImageResource(R.drawable.ic_action_action_search);
		if (filterInput.getVisibility() == View.VISIBLE) {
			if (filterInput.getText().length() > 0) {
				// Clearing the text calls onTextChanged with empty text, which starts no search.
				filterInput.setText("");
			}
			filterInput.setEnabled(false);
			filterInput.setVisibility(View.GONE);
		}
	}

	@Override
	public void showSearchButton(boolean show) {
		// The button is hidden by shrinking its width to 0 rather than changing its visibility.
		if (show) {
			searchButton.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
		} else {
			searchButton.getLayoutParams().width = 0;
		}
	}

	/**
	 * Static colours are filled in onCreate and used by init and checkButton to mark the selected
	 * filter button.
	 */
	private static int COLOR_PRESSED, COLOR_DEFAULT, TEXT_COLOR_PRESSED, TEXT_COLOR_DEFAULT;

	/**
	 * @return sliding menu offset
	 */
	private int getOffset() {
		Display display = ((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Keeps the display width divided by 1.7 for the content left in view when the menu is
		// open; for a 1080 px wide display, 1080 / 1.7 = 635.29, giving 635 px.
		return (int) (size.x / 1.7);
	}

	@Override
	public void onBackPressed() {
		// On the connection page back closes the socket and ends the activity; once the menu
		// exists back only opens or closes it, and before that the default back handling runs.
		if (checkConnectionFragment != null && checkConnectionFragment.isVisible()) {
			closeSocket();
			finish();
		} else if (menu != null) {
			menu.toggle();
		} else {
			closeSocket();
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		// The socket is closed on every pause, and afterPause tells onResume to reconnect.
		closeSocket();
		afterPause = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		// afterPause is false on the first resume, so only a return from pause reconnects.
		if (afterPause) {
			loading = new ProgressBar(this);
			loading.setMessage(getResources().getString(R.string.reconnect));
			loading.show();
			// The reconnect uses the stored connection data and, on success, logs in again without
			// a version check; on failure the connection page is shown.
			StartSocket.start(this, UserData.getInstance(this).getConnectionData(), new OnSocketCreatedListener() {
				@Override
				public void onSocketCreated(String error, Socket s, BufferedReader input, PrintWriter printwriter) {
					if (error == null) {
						socket = s;
						reader = input;
						writer = printwriter;

						tryLogin();
						if (loading != null) {
							loading.dismiss();
						}
					} else {
						if (afterPause) {
							if (loading != null) {
								loading.dismiss();
							}
							generateConnectionPage();
						}
					}
					// Cleared after either outcome so a later socket result is not treated as a
					// reconnect.
					afterPause = false;
				}
			});
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Hides any soft keyboard still shown for the filter field before the window goes away.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(filterInput.getWindowToken(), 0);
		super.onDestroy();
	}

	private void setFragment(Fragment f) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.dashboard_container, f);
		// The main fragment is never put on the back stack; every other fragment is, named by its
		// class, so popBackStack returns from it.
		if (!(f instanceof MainFragment)) {
			ft.addToBackStack(f.getClass().getCanonicalName());
		}
		// If the state is already saved the commit throws and the fragment is not shown, but the
		// log line below is still written.
		try {
			ft.commit();
		} catch (IllegalStateException e) {

		}
		Log.d(getClass().getName(), f.getClass().getCanonicalName() + " set");
	}

	@Override
	public void startSocket(String ip, int port) {
		// The connection fragment supplies ip and port; the password part of ConnectData is null,
		// and the result arrives in onSocketCreated.
		StartSocket.start(this, new ConnectData(ip, port, null), this);
	}

	public void tryLogin() {
		// Uses the stored password over the current streams; the result arrives in onLogin.
		Login.perform(UserData.getInstance(this).getPassword(), reader, writer, this);
	}

	@Override
	public void onSocketCreated(String error, Socket s, BufferedReader input, PrintWriter printwriter) {
		if (error == null) {
			socket = s;
			reader = input;
			writer = printwriter;
			CheckVersion.perform(input, printwriter, new VersionCheckListener() {
				@Override
				public void onVersionCheck(boolean isUpToDate) {
					if (isUpToDate) {
						tryLogin();
						// After a pause the reconnect only needs login and the progress dialog
						// closed; the fragment status is left alone.
						if (afterPause) {
							if (loading != null) {
								loading.dismiss();
							}
						} else {
							// The second argument is true for a first connection and false for a
							// connection restored after generateConnectionPage, which also clears
							// isConnectionLost.
							if (!update && !isConnectionLost) {
								checkConnectionFragment.setConnectionStatus(true, true);
							} else if (!update && isConnectionLost) {
								checkConnectionFragment.setConnectionStatus(true, false);
								isConnectionLost = false;
							}
							// A socket opened by updateList re-enables the menu swipe and
							// refreshes the song list while an update bar shows the running count;
							// when the list is uploaded updateViewAfter rebuilds the main
							// fragment.
							if (update) {
								update = false;
								if (menu != null) {
									menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
								}
								final UpdateBar updateBar = new UpdateBar(BaseActivity.this);
								updateBar.show();
								SongsUpdater.updateSongList(BaseActivity.this, socket, reader, writer,
										new OnSongListUploadFinishedListener() {
											@Override
											public void onSongProcessed(int count) {
												updateBar.update(count);
											}

											@Override
											public void onListUploaded() {
												updateBar.dismiss();
												updateViewAfter();
											}

											@Override
											public void onErrorOccured(String error) {
												updateBar.dismiss();
												Toast.makeText(BaseActivity.this, error, Toast.LENGTH_SHORT).show();
											}
										});
							}
						}
					} else {
						if (loading != null) {
							loading.dismiss();
						}
						// For an outdated version, the dialog's callback closes the socket and
						// ends the activity whatever value it receives.
						new VersionAlertDialog(BaseActivity.this, new VersionCheckListener() {
							@Override
							public void onVersionCheck(boolean isUpToDate) {
								closeSocket();
								finish();
							}
						}).show();
					}
				}
			});
		} else {
			// If this failure comes after a pause, the reconnect page replaces the screen;
			// otherwise the fragment is told the connection failed and the error is shown as a
			// toast.
			if (afterPause) {
				if (loading != null) {
					loading.dismiss();
				}
				generateConnectionPage();
			} else {
				if (!update && !isConnectionLost) {
					checkConnectionFragment.setConnectionStatus(false, true);
				} else if (!update && isConnectionLost) {
					checkConnectionFragment.setConnectionStatus(false, false);
					isConnectionLost = false;
				}
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
			// A failed update's connection has been reported; later results go to the page again.
			update = false;
		}
	}

	@Override
	public void startUpdate(boolean needUpdate) {
		if (needUpdate) {
			if (Connection.isNetworkAvailable(this)) {
				updatingBar.setVisibility(View.VISIBLE);
				fragmentContainer.setVisibility(View.INVISIBLE);
				SongsUpdater.updateSongList(this, socket, reader, writer, new OnSongListUploadFinishedListener() {
					@Override
					public void onSongProcessed(int count) {
						loadingCount.setText(String.valueOf(count));
					}

					@Override
					public void onListUploaded() {
						updateView();
					}

					@Override
					public void onErrorOccured(String error) {
						updatingBar.setVisibility(View.GONE);
						fragmentContainer.setVisibility(View.VISIBLE);
						// On an update error the content returns and the connection fragment is
						// marked as not connected.
						checkConnectionFragment.setConnectionStatus(false, true);
						Toast.makeText(BaseActivity.this, error, Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else {
			updateView();
		}
	}

	/**
	 * Marks the connection as lost so the next success is reported as a reconnect, closes the
	 * socket, shows the connection fragment with its input and stops the menu from opening by
	 * swipe.
	 */
	private void generateConnectionPage() {
		isConnectionLost = true;
		closeSocket();
		hideBar();
		setFragment(checkConnectionFragment);
		checkConnectionFragment.showInput();
		if (menu != null) {
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
	}

	/**
	 * This method is called after songs list updating finished or when no update is needed; after
	 * a lost connection it brings back the screen that the connection page covered.
	 */
	private void updateView() {
		updatingBar.setVisibility(View.INVISIBLE);
		// The first call builds the menu and main fragment; later calls pop the connection
		// fragment that generateConnectionPage put on the back stack and restore the bar and menu
		// swipe.
		if (menu == null) {
			setSlidingMenu();

		} else {
			getFragmentManager().popBackStack();
			showBar();
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
		fragmentContainer.setVisibility(View.VISIBLE);
		try {
			// The first playlist name from the song database becomes the menu title; with no
			// playlists the title is empty.
			playListTitle.setText(Karaokee.getSongsDbHelper().getPlayLists().get(0));
		} catch (IndexOutOfBoundsException e) {
			playListTitle.setText("");
		}
	}

	/**
	 * Enables or disables only the filter buttons of the current orientation plus the slide and
	 * search buttons; before the menu exists the swipe change throws NullPointerException, which
	 * is ignored.
	 */
	private void turnAllButtons(boolean turn) {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			all_land.setEnabled(turn);
			favorites_land.setEnabled(turn);
			byTitles_land.setEnabled(turn);
			artists_land.setEnabled(turn);
		} else {
			all.setEnabled(turn);
			favorites.setEnabled(turn);
			byTitles.setEnabled(turn);
			artists.setEnabled(turn);
		}
		slideButton.setEnabled(turn);
		searchButton.setEnabled(turn);
		try {
			menu.setTouchModeAbove(turn ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE);
		} catch (NullPointerException e) {

		}
	}

	/**
	 * Resets all eight filter buttons, then marks the given pair. Only the landscape Buttons take
	 * a text colour; the ImageButtons are not TextViews, so their cast fails and is ignored, while
	 * both backgrounds are always set.
	 */
	private void checkButton(View v, View v1) {
		all_land.setTextColor(TEXT_COLOR_DEFAULT);
		all_land.setBackgroundColor(COLOR_DEFAULT);
		byTitles_land.setTextColor(TEXT_COLOR_DEFAULT);
		byTitles_land.setBackgroundColor(COLOR_DEFAULT);
		artists_land.setTextColor(TEXT_COLOR_DEFAULT);
		artists_land.setBackgroundColor(COLOR_DEFAULT);
		favorites_land.setTextColor(TEXT_COLOR_DEFAULT);
		favorites_land.setBackgroundColor(COLOR_DEFAULT);
		all.setBackgroundColor(COLOR_DEFAULT);
		byTitles.setBackgroundColor(COLOR_DEFAULT);
		artists.setBackgroundColor(COLOR_DEFAULT);
		favorites.setBackgroundColor(COLOR_DEFAULT);
		try {
			((TextView) v).setTextColor(TEXT_COLOR_PRESSED);
		} catch (ClassCastException e) {

		}
		try {
			((TextView) v1).setTextColor(TEXT_COLOR_PRESSED);
		} catch (ClassCastException e) {

		}
		v.setBackgroundColor(COLOR_PRESSED);
		v1.setBackgroundColor(COLOR_PRESSED);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.backButton:
			hideBackButton();
			// On the main list back returns it to the artist view; on other screens it pops the
			// back stack.
			if (mainFragment.isVisible()) {
				mainFragment.setByArtist();
			} else {
				getFragmentManager().popBackStack();
			}
			break;
		case R.id.slideButton:
			menu.toggle();
			break;
		case R.id.searchButton:
			// The search button toggles the filter field; closing it after a search resets the
			// list with an empty filter first.
			if (filterInput.getVisibility() != View.VISIBLE) {
				showSearch();

			} else {
				if (isFilterDirty) {
					turnAllButtons(false);
					try {
						mainFragment.performFilter("");
					} catch (NullPointerException e) {

					}
				}
				hideSearch();
				showButtonBar();
			}
			break;
		case R.id.allButton:
		case R.id.allButtonLand:
			hideBackButton();
			hideSearch();
			// Pressing the already selected filter does nothing; otherwise both orientation
			// buttons are marked and the list reloads.
			if (lastCheckedId != id) {
				lastCheckedId = id;
				checkButton(all, all_land);
				mainFragment.setFullList();
			}
			break;
		case R.id.filterBySongsButton:
		case R.id.filterBySongsButtonLand:
			hideBackButton();
			hideSearch();
			if (lastCheckedId != id) {
				lastCheckedId = id;
				checkButton(byTitles, byTitles_land);
				mainFragment.setByTitles();
			}
			break;
		case R.id.filterByArtistsButton:
		case R.id.filterByArtistsButtonLand:
			hideSearch();
			if (lastCheckedId != id) {
				lastCheckedId = id;
				checkButton(artists, artists_land);
				mainFragment.setByArtist();
			}
			break;
		case R.id.favoritesButton:
		case R.id.favoritesButtonLand:
			hideBackButton();
			hideSearch();
			if (lastCheckedId != id) {
				lastCheckedId = id;
				checkButton(favorites, favorites_land);
				mainFragment.setFavorites();
			}
			break;
		case R.id.exitBtn:
			closeSocket();
			finish();
			break;
		case R.id.aboutButton:
			// Opens a browser on an address built from the encore string resource.
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://"
					+ getResources().getString(R.string.encore))));
			break;
		case R.id.pauseButton:
			pause();
			break;
		case R.id.stopButton:
			stop();
			break;
		case R.id.playlist:
			// If the playlist screen is already shown the menu just closes; otherwise the play
			// status and the list are downloaded under a progress dialog.
			if (playlist != null && playlist.isVisible()) {
				menu.toggle();
			} else {
				hideSearch();
				if (!writer.checkError()) {
					loading = new ProgressBar(this);
					loading.setMessage(getResources().getString(R.string.playlist_downloading));
					loading.show();
					checkPlaylistPlayStatus(false);
				} else {
					generateConnectionPage();
				}
			}
			break;
		case R.id.login:
			if (!writer.checkError()) {
				new LoginDialog(BaseActivity.this, reader, writer, BaseActivity.this).show();
			} else {
				generateConnectionPage();
			}
			break;
		case R.id.manage:
			// The options screen needs a logged-in user; otherwise the login dialog is shown, and
			// its result arrives in onLogin.
			if (optionsFragment != null && optionsFragment.isVisible()) {
				menu.toggle();
			} else {
				if (!writer.checkError()) {
					if (isUserLogIn) {
						showOptions();
					} else {
						new LoginDialog(BaseActivity.this, reader, writer, BaseActivity.this).show();
					}
				} else {
					generateConnectionPage();
				}
			}
			break;
		case R.id.changePlayList:
			// The playlist chooser goes on the back stack, and onPlayListSelected later rebuilds
			// the main fragment for the chosen list.
			setFragment(playlistsFragment);
			menu.toggle();
			break;
		case R.id.updateSongList:
			if (!writer.checkError()) {
				updateList();
			} else {
				generateConnectionPage();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Asks the server whether playback is paused, then downloads the playlist; refresh decides
	 * whether the list is updated in place or the playlist screen is opened.
	 */
	private void checkPlaylistPlayStatus(final boolean refresh) {
		PlaylistManger.checkStatus(reader, writer, new PlaylistManagerListener() {
			@Override
			public void onStatusGet(boolean onPause) {
				// Only a first opening passes a paused status to the fragment; a refresh passes it
				// through refreshList instead.
				if (onPause && !refresh) {
					playlist.setPlayStatus(onPause);
				}
				getPlaylist(refresh, onPause);
			}

			@Override
			public void onPlayListGet(List<Song> playlist) {
			}
		});
	}

	/**
	 * Downloads the current playlist and closes any progress dialog. A first opening fills the
	 * fragment, shows it and closes the menu; a refresh updates the list in place with playing =
	 * !onPause.
	 */
	private void getPlaylist(final boolean refresh, final boolean onPause) {
		PlaylistManger.getPlaylist(this, reader, writer, new PlaylistManagerListener() {
			@Override
			public void onPlayListGet(List<Song> playlistSongs) {
				if (loading != null && loading.isShowing()) {
					loading.dismiss();
				}
				if (!refresh) {
					playlist.setList(playlistSongs);
					setFragment(playlist);
					menu.toggle();
				} else {
					playlist.refreshList(playlistSongs, !onPause);
				}
			}

			@Override
			public void onStatusGet(boolean status) {

			}
		});
	}

	/**
	 * Sets update, closes the current socket and opens a new one with the stored connection data,
	 * so onSocketCreated runs its update branch after the version check; without a network only a
	 * toast is shown.
	 */
	private void updateList() {
		if (Connection.isNetworkAvailable(this)) {
			update = true;
			closeSocket();
			StartSocket.start(this, UserData.getInstance(this).getConnectionData(), this);
		} else {
			Toast.makeText(this, getResources().getString(R.string.wifi_disabled), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * After a song-list update the menu title is reloaded and a fresh main fragment replaces the
	 * old one, so the list reads the updated data.
	 */
	private void updateViewAfter() {
		try {
			playListTitle.setText(Karaokee.getSongsDbHelper().getPlayLists().get(0));
		} catch (IndexOutOfBoundsException e) {
			playListTitle.setText("");
		}
		generateMainFragment();
		setFragment(mainFragment);
	}

	@Override
	public void onLogin(boolean socketOpen, boolean success) {
		// A closed socket sends the user to the connection page; a failed login on an open socket
		// changes nothing here.
		if (socketOpen) {
			if (success) {
				isUserLogIn = true;
				mainFragment.setSU(true);
				playlist.setSU(true);
				if (playlist.isVisible()) {
					playlist.adaptSUView();
				}
			}
		} else {
			if (menu != null) {
				menu.toggle();
			}
			generateConnectionPage();
		}
	}

	@Override
	public void onLogout() {
		isUserLogIn = false;
		mainFragment.setSU(false);
		playlist.setSU(false);
		try {
			playListTitle.setText(Karaokee.getSongsDbHelper().getPlayLists().get(0));
		} catch (IndexOutOfBoundsException e) {
			playListTitle.setText("");
		}
		if (playlist.isVisible()) {
			playlist.adaptSUView();
		}
		// The options screen requires a login, so after logout it is replaced by a fresh main
		// fragment with the "all" filter marked.
		if (optionsFragment.isVisible()) {
			searchButton.setVisibility(View.VISIBLE);
			title.setVisibility(View.GONE);
			showButtonBar();
			mainFragment = null;
			generateMainFragment();
			setFragment(mainFragment);
			checkButton(all, all_land);
		}
	}

	@Override
	public void onPlayListSelected(String name) {
		// Rebuilds the main fragment for the chosen playlist and resets the filter marks to "all".
		showButtonBar();
		backButton.setVisibility(View.INVISIBLE);
		searchButton.setVisibility(View.VISIBLE);
		playListTitle.setText(name);
		mainFragment = null;
		generateMainFragment();
		mainFragment.setPlayList(name);
		setFragment(mainFragment);
		checkButton(all, all_land);
	}

	@Override
	public void play(int playlistNumber, int songNumber) {
		// Like the other commands below, this sends only when the writer reports no error;
		// otherwise the connection page replaces the screen.
		if (!writer.checkError()) {
			PlayerControl.play(writer, playlistNumber, songNumber);
		} else {
			generateConnectionPage();
		}
	}

	@Override
	public void addToPlayList(int playlistNumber, int songNumber) {
		if (!writer.checkError()) {
			PlayerControl.addToPlaylist(writer, playlistNumber, songNumber);
		} else {
			generateConnectionPage();
		}
	}

	@Override
	public void pause() {
		if (!writer.checkError()) {
			PlayerControl.pause(writer);
		} else {
			generateConnectionPage();
		}
	}

	@Override
	public void stop() {
		if (!writer.checkError()) {
			PlayerControl.stop(writer);
		} else {
			generateConnectionPage();
		}
	}

	@Override
	public void clearPlaylist() {
		if (!writer.checkError()) {
			PlayerControl.clearPlaylist(writer);
		} else {
			generateConnectionPage();
		}
	}

	@Override
	public void updatePlaylist() {
		// Unlike the other commands, a writer error does not show the connection page here; it
		// falls back to the opening path of the playlist download.
		if (!writer.checkError()) {
			checkPlaylistPlayStatus(true);
		} else {
			checkPlaylistPlayStatus(false);
		}
	}

	@Override
	public void playPlaylist() {
		if (!writer.checkError()) {
			PlayerControl.playPlaylist(writer);
		} else {
			generateConnectionPage();
		}
	}

	@Override
	public void setVolume(String level) {
		if (!writer.checkError()) {
			OptionsControl.setVolume(writer, level);
		} else {
			generateConnectionPage();
		}
	}

	@Override
	public void setTemp(String level) {
		if (!writer.checkError()) {
			OptionsControl.setTemp(writer, level);
		} else {
			generateConnectionPage();
		}
	}

	@Override
	public void setTone(String level) {
		if (!writer.checkError()) {
			OptionsControl.setTone(writer, level);
		} else {
			generateConnectionPage();
		}
	}

	@Override
	public void setAutoPause(boolean turn) {
		if (!writer.checkError()) {
			OptionsControl.setAutopause(writer, turn);
		} else {
			generateConnectionPage();
		}
	}

	@Override
	public void setAutoPlay(boolean turn) {
		if (!writer.checkError()) {
			OptionsControl.setAutoplay(writer, turn);
		} else {
			generateConnectionPage();
		}
	}

	@Override
	public void nextBackMelody() {
		if (!writer.checkError()) {
			OptionsControl.nextBackMelody(writer);
		} else {
			generateConnectionPage();
		}
	}

	@Override
	public void nextVideo() {
		if (!writer.checkError()) {
			OptionsControl.nextVideo(writer);
		} else {
			generateConnectionPage();
		}
	}

	@Override
	public void getLyrics(int playlistNumber, int songNumber) {
		if (!writer.checkError()) {
			// The lyrics are read back over the same streams and shown by the main fragment.
			PlaylistManger.getLyrics(reader, writer, playlistNumber, songNumber, new LyricsGetListener() {
				@Override
				public void onLyricsGet(String lyrics) {
					mainFragment.showLyrics(lyrics);
				}
			});
		} else {
			generateConnectionPage();
		}
	}

	/**
	 * Downloads the player options under a progress dialog. An empty result is treated as a lost
	 * connection; otherwise the options screen is shown the first time or refreshed if it is
	 * already visible, and the menu is toggled.
	 */
	public void showOptions() {
		loading = new ProgressBar(this);
		loading.setMessage(getResources().getString(R.string.settings_downloading));
		loading.show();
		OptionsControl.readOptions(writer, reader, new OnOptionsGetListener() {
			@Override
			public void onOptionsGet(Options options) {
				if (options.isEmpty()) {
					menu.toggle();
					if (loading != null && loading.isShowing()) {
						loading.dismiss();
					}
					generateConnectionPage();
				} else {
					if (!optionsFragment.isVisible()) {
						optionsFragment.setOptions(options, false);
						searchButton.setVisibility(View.INVISIBLE);
						title.setText(getResources().getString(R.string.manage));
						hideButtonsBar();
						showBackButton();
						setFragment(optionsFragment);
					} else {
						optionsFragment.setOptions(options, true);
					}
					menu.toggle();
					if (loading != null && loading.isShowing()) {
						loading.dismiss();
					}
				}
			}
		});
	}

	@Override
	public void showView() {
		updateView();
	}

	@Override
	public void onSearchDone() {
		progress.setVisibility(View.GONE);
		mainFragment.stopLoading();
		turnAllButtons(true);
	}

	@Override
	public void onFragmentSet(String currentFragment) {
		// Called when a fragment becomes current; each branch sets the bar, title, search and back
		// buttons for that screen.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			hideBackButton();
		}
		if (currentFragment == MainFragment.class.getCanonicalName()) {
			hideBackButton();
			showButtonBar();
			searchButton.setVisibility(View.VISIBLE);
			turnAllButtons(true);
		} else if (currentFragment == OptionsFragment.class.getCanonicalName()) {
			hideSearch();
			searchButton.setVisibility(View.INVISIBLE);
			title.setText(getResources().getString(R.string.manage));
			hideButtonsBar();
			showBackButton();
		} else if (currentFragment == PlayListsFragment.class.getCanonicalName()) {
			hideSearch();
			searchButton.setVisibility(View.INVISIBLE);
			title.setText(getResources().getString(R.string.change_playlist));
			showBackButton();
			hideButtonsBar();
		} else if (currentFragment == CurrentlyPlayingFragment.class.getCanonicalName()) {
			// With no writer, or one in error, the bar is left as it is for the playlist screen.
			if (writer == null || writer.checkError()) {
				return;
			}
			searchButton.setVisibility(View.INVISIBLE);
			title.setText(getResources().getString(R.string.playlist));
			showBackButton();
			hideButtonsBar();
		}
	}

	/**
	 * DISABLE (-1) is the full sensor, 0 is landscape and 1 is portrait; any other value is stored,
	 * but the requested orientation is left unchanged.
	 */
	@Override
	public void setOrientation(int orientation) {
		// The value is stored even when the switch below matches no case.
		screenOrientation.setOrientation(orientation);
		switch (orientation) {
		case ScreenOrientation.DISABLE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			break;
		case 0:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
		default:
			break;
		}
	}
}
