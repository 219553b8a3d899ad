/*
 * Stores the server IP, port and password in one private SharedPreferences file, through a lazily
 * created shared instance built on the application context. Every method opens the same file on
 * each call, so values written by saveConnectionData or savePassword are seen by later reads.
 * getConnectionData builds a new ConnectData from the stored values, with defaults for any key
 * that was never written.
 */
package org.ixnolio.karaokee.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.ixnolio.karaokee.models.ConnectData;

import static android.content.Context.MODE_PRIVATE;

public class UserData {

    /**
     * Port that getConnectionData reports when saveConnectionData has never been called.
     */
    public static final int DEFAULT_PORT = 8080;

    private static final String PORT = "PORT";
    private static final String IP = "IP";
    private static final String PASSWORD = "PASSWORD";

    /**
     * Name of the preferences file shared by all keys above.
     */
    private static final String USER_DATA = "USER_DATA";

    private Context context;
    private static UserData instance = null;

    private UserData(Context context)  {
        this.context = context;
    }

    public static UserData getInstance(Context context) {
        if(instance == null){
            instance = new UserData(context.getApplicationContext());
        }
        return instance;
    }

    public void saveConnectionData(String ip, int port) {
        SharedPreferences sp = context.getSharedPreferences(USER_DATA, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(PORT, port);
        editor.putString(IP, ip);
        // Port and IP go into one commit, so both are written together.
        editor.commit();
    }

    public void savePassword(String password) {
        SharedPreferences sp = context.getSharedPreferences(USER_DATA, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PASSWORD, password);
        editor.commit();
    }

    public String getPassword(){
        SharedPreferences sp = context.getSharedPreferences(USER_DATA, MODE_PRIVATE);
        // Returns null until savePassword has been called.
        return sp.getString(PASSWORD, null);
    }

    public ConnectData getConnectionData() {
        SharedPreferences sp = context.getSharedPreferences(USER_DATA, MODE_PRIVATE);
        ConnectData connectData = new ConnectData();
        // Before any save this yields a null IP and port 8080.
        connectData.setIp(sp.getString(IP, null));
        connectData.setPort(sp.getInt(PORT, DEFAULT_PORT));
        return connectData;
    }

}
