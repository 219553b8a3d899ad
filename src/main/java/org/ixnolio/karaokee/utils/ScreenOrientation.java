/*
 * Persists one orientation integer in a private SharedPreferences file, reached through a lazily
 * created shared instance. getOrientation falls back to DISABLE until setOrientation has stored a
 * value.
 */
package org.ixnolio.karaokee.utils;

import android.content.Context;
import android.content.SharedPreferences;

import static android.content.Context.MODE_PRIVATE;

public class ScreenOrientation {
    public static final int DISABLE = -1;

    /**
     * The same string serves as both the preferences file name and the key inside it.
     */
    private static final String SCREEN_ORIENTATION = "SCREEN_ORIENTATION";

    private Context context;
    private static ScreenOrientation instance = null;

    private ScreenOrientation(Context context)  {
        this.context = context;
    }

    public static ScreenOrientation getInstance(Context context) {
        if(instance == null){
            // The application context is kept, so the shared instance does not hold on to
            // whichever activity first asked for it.
            instance = new ScreenOrientation(context.getApplicationContext());
        }
        return instance;
    }

    public int getOrientation() {
        SharedPreferences sp = context.getSharedPreferences(SCREEN_ORIENTATION, MODE_PRIVATE);
        return sp.getInt(SCREEN_ORIENTATION, DISABLE);
    }

    public void setOrientation(int orientation) {
        SharedPreferences sp = context.getSharedPreferences(SCREEN_ORIENTATION, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SCREEN_ORIENTATION, orientation);
        // commit writes the value synchronously before returning, so a following getOrientation
        // reads it back.
        editor.commit();
    }
}
