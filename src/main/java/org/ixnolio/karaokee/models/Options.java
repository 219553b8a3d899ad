/*
 * Holds one set of player settings, three levels as strings and two flags, and can be carried in a
 * Parcel. writeToParcel and the private Parcel constructor must handle the fields in the same
 * order, and CREATOR connects that constructor to Android's Parcelable machinery.
 */
package org.ixnolio.karaokee.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Options implements Parcelable {

	public static final Parcelable.Creator<Options> CREATOR = new Parcelable.Creator<Options>() {
		@Override
		public Options createFromParcel(Parcel source) {
			return new Options(source);
		}

		@Override
		public Options[] newArray(int size) {
			return new Options[size];
		}
	};

	private String volumeLevel;
	private String tempLevel;
	private String toneLevel;
	private boolean autoPlay;
	private boolean autoPause;

	public Options() {
	}

	public String getVolumeLevel() {
		return volumeLevel;
	}

	public void setVolumeLevel(String volumeLevel) {
		this.volumeLevel = volumeLevel;
	}

	public String getTempLevel() {
		return tempLevel;
	}

	public void setTempLevel(String tempLevel) {
		this.tempLevel = tempLevel;
	}

	public String getToneLevel() {
		return toneLevel;
	}

	public void setToneLevel(String toneLevel) {
		this.toneLevel = toneLevel;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public boolean isAutoPause() {
		return autoPause;
	}

	public void setAutoPause(boolean autoPause) {
		this.autoPause = autoPause;
	}

	/**
	 * Returns true only when volumeLevel is the empty string and both other levels are null. The
	 * two flags play no part.
	 */
	public boolean isEmpty() {
		if ("".equals(volumeLevel) && tempLevel == null && toneLevel == null)
			return true;

		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(volumeLevel);
		parcel.writeString(tempLevel);
		parcel.writeString(toneLevel);
		// The flags travel in a nested Bundle keyed by name, so the reader must look them up by
		// those same keys.
		Bundle booleans = new Bundle();
		booleans.putBoolean("autoPlay", autoPlay);
		booleans.putBoolean("autoPause", autoPause);
		parcel.writeBundle(booleans);
	}

	/**
	 * Reads in the order writeToParcel wrote: volume, temp and tone strings, then the flag Bundle.
	 */
	private Options(Parcel parcel) {
		this.volumeLevel = parcel.readString();
		this.tempLevel = parcel.readString();
		this.toneLevel = parcel.readString();
		Bundle booleans = parcel.readBundle();
		this.autoPlay = booleans.getBoolean("autoPlay");
		this.autoPause = booleans.getBoolean("autoPause");
	}

}
