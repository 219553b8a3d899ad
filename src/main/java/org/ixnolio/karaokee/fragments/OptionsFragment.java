/*
 * Shows the player's settings screen and passes user changes on to an
 * OptionsControl.OptionsControler. The host must call setOptions and setOptionsControler before
 * the view is built. onCreateView inflates the layout, makes this fragment the listener for the
 * seek bars, switches and buttons, fills them from the stored Options through adaptViews, and then
 * reports its class name to the host context, which must implement FragmentSetListener. Seek bars
 * update their labels while dragging and send the level only when the touch ends, while switches,
 * buttons and the orientation group call the controller at once.
 */
package org.ixnolio.karaokee.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixnolio.karaokee.R;
import org.ixnolio.karaokee.custom.CustomSeekBar;
import org.ixnolio.karaokee.interfaces.FragmentSetListener;
import org.ixnolio.karaokee.models.Options;
import org.ixnolio.karaokee.serverpart.OptionsControl;
import org.ixnolio.karaokee.utils.ScreenOrientation;

public class OptionsFragment extends Fragment implements
		SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {

	/**
	 * Label for each tone progress position: 15 entries, from "-7" to "7".
	 */
	private List<String> toneValues = new ArrayList<String>();
	/**
	 * Label for each temp progress position: 101 entries, from "-50" to "50".
	 */
	private List<String> tempValues = new ArrayList<String>();
	private Options options;
	private OptionsControl.OptionsControler optionsControler;
	private SeekBar volumeSeek;
	private CustomSeekBar toneSeek;
	private CustomSeekBar tempSeek;
	private TextView volumeValue;
	private TextView toneValue;
	private TextView tempValue;
	private Switch autoPause;
	private Switch autoPlay;
	private Button nextBackMelodyBtn;
	private Button nextVideoBtn;
	private RadioGroup orientationGroup;
	/**
	 * False while adaptViews writes stored values into the views, so the change callbacks ignore
	 * those writes.
	 */
	private boolean isValuesSetted;

	public OptionsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The labels must exist before onCreateView, because adaptViews indexes into them.
		generateValues();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.manage_layout, container, false);
		volumeSeek = (SeekBar) v.findViewById(R.id.volumeSeeker);
		volumeSeek.setOnSeekBarChangeListener(this);
		volumeValue = (TextView) v.findViewById(R.id.volumeValue);
		toneSeek = (CustomSeekBar) v.findViewById(R.id.toneSeeker);
		toneSeek.setOnSeekBarChangeListener(this);
		toneValue = (TextView) v.findViewById(R.id.toneValue);
		tempSeek = (CustomSeekBar) v.findViewById(R.id.tempSeeker);
		tempSeek.setOnSeekBarChangeListener(this);
		tempValue = (TextView) v.findViewById(R.id.tempValue);
		autoPause = (Switch) v.findViewById(R.id.autoPauseSwitch);
		autoPause.setOnCheckedChangeListener(this);
		autoPlay = (Switch) v.findViewById(R.id.autoPlaySwitch);
		autoPlay.setOnCheckedChangeListener(this);
		// Needs options already set. The listeners are already attached at this point, so
		// adaptViews relies on isValuesSetted to keep them quiet.
		adaptViews();
		nextBackMelodyBtn = (Button) v.findViewById(R.id.nextBackMelodyBtn);
		nextBackMelodyBtn.setOnClickListener(this);
		nextVideoBtn = (Button) v.findViewById(R.id.nextVideoBtn);
		nextVideoBtn.setOnClickListener(this);
		orientationGroup = (RadioGroup) v.findViewById(R.id.orientationlGroup);
		// Orientation codes: ScreenOrientation.DISABLE (-1) auto, 0 horizontal, 1 vertical
		orientationGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.auto:
							optionsControler
									.setOrientation(ScreenOrientation.DISABLE);
							break;
						case R.id.vertical:
							optionsControler
									.setOrientation(1);
							break;
						case R.id.horizontal:
							optionsControler
									.setOrientation(0);
							break;
						default:
							break;
						}
					}
				});
		// Selects the button for the saved orientation. The group's listener is already attached,
		// so a change of selection here also reaches optionsControler, which must therefore be set
		// first.
		switch (ScreenOrientation.getInstance(inflater.getContext())
				.getOrientation()) {
		case ScreenOrientation.DISABLE:
			orientationGroup.check(R.id.auto);
			break;
		case 0:
			orientationGroup.check(R.id.horizontal);
			break;
		case 1:
			orientationGroup.check(R.id.vertical);
			break;
		}

		((FragmentSetListener) inflater.getContext())
				.onFragmentSet(this.getClass().getCanonicalName());
		return v;
	}

	/**
	 * Stored levels are 1-based numeric strings, so each seek bar gets the level minus one and
	 * each label is read at that index. For example, a tone level of "8" gives progress 7 and the
	 * label "0". A non-numeric level throws NumberFormatException, and a tone above 15 or a temp
	 * above 101 falls outside the label lists.
	 */
	private void adaptViews() {
		isValuesSetted = false;
		String volume = options.getVolumeLevel();
		volumeSeek.setProgress(Integer.parseInt(volume) - 1);
		volumeValue.setText(volume);
		String tone = options.getToneLevel();
		toneSeek.setProgress(Integer.parseInt(tone) - 1);
		toneValue.setText(toneValues.get(Integer.parseInt(tone) - 1));
		String temp = options.getTempLevel();
		tempSeek.setProgress(Integer.parseInt(temp) - 1);
		tempValue.setText(tempValues.get(Integer.parseInt(temp) - 1));
		autoPause.setChecked(options.isAutoPause());
		autoPlay.setChecked(options.isAutoPlay());
		isValuesSetted = true;
	}

	public void setOptionsControler(OptionsControl.OptionsControler optionsControler) {
		this.optionsControler = optionsControler;
	}

	/**
	 * With update true the views are refreshed at once, which needs onCreateView to have run. With
	 * false, the new options are used the next time the view is built.
	 */
	public void setOptions(Options options, boolean update) {
		this.options = options;
		if (update)
			adaptViews();
	}

	/**
	 * Builds labels centred on zero: index i shows i minus 50 for temp and i minus 7 for tone. For
	 * example, temp index 0 gives "-50", index 50 gives "0" and index 100 gives "50".
	 */
	private void generateValues() {
		int i;
		for (i = 0; i < 101; i++) {
			if (i < 50)
				tempValues.add("-" + (50 - i));
			else
				tempValues.add(i - 50 + "");
		}

		for (i = 0; i < 15; i++) {
			if (i < 7)
				toneValues.add("-" + (7 - i));
			else
				toneValues.add(i - 7 + "");
		}
	}

	/**
	 * Only refreshes the value label while dragging; nothing is sent until onStopTrackingTouch.
	 * Volume shows progress plus one, and tone and temp show their generated label.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (isValuesSetted) {
			switch (seekBar.getId()) {
			case R.id.volumeSeeker:
				volumeValue.setText(progress + 1 + "");
				break;
			case R.id.tempSeeker:
				tempValue.setText(tempValues.get(progress));
				break;
			case R.id.toneSeeker:
				toneValue.setText(toneValues.get(progress));
				break;
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Sends the final position as a 1-based string, the same form adaptViews reads. For example,
	 * tone progress 7 is sent as "8", which the label shows as "0".
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.volumeSeeker:
			optionsControler.setVolume(seekBar.getProgress() + 1 + "");
			break;
		case R.id.tempSeeker:
			optionsControler.setTemp(seekBar.getProgress() + 1 + "");
			break;
		case R.id.toneSeeker:
			optionsControler.setTone(seekBar.getProgress() + 1 + "");
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Skips switch changes made by adaptViews, so stored values are not echoed back to the
		// controller.
		if (isValuesSetted) {
			switch (buttonView.getId()) {
			case R.id.autoPauseSwitch:
				optionsControler.setAutoPause(isChecked);
				break;
			case R.id.autoPlaySwitch:
				optionsControler.setAutoPlay(isChecked);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each button asks the controller to move to the next item; any other view id is ignored.
		switch (v.getId()) {
		case R.id.nextBackMelodyBtn:
			optionsControler.nextBackMelody();
			break;
		case R.id.nextVideoBtn:
			optionsControler.nextVideo();
			break;
		}
	}
}
