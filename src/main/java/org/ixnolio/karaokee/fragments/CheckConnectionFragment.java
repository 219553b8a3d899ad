/*
 * Connection screen that collects a server IP and port, or reuses stored ones, and hands them to
 * the host activity to open a socket. The host activity must implement both StartSocketCaller and
 * SongUpdateCaller, because onCreateView casts its context to each. The result comes back through
 * setConnectionStatus, which saves a working address and then either asks for a song update or
 * shows the main view. IP and PORT are static, so they are shared by all instances of this
 * fragment.
 */
package org.ixnolio.karaokee.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonRectangle;

import org.ixnolio.karaokee.Karaokee;
import org.ixnolio.karaokee.R;
import org.ixnolio.karaokee.database.SongsDataBase;
import org.ixnolio.karaokee.models.ConnectData;
import org.ixnolio.karaokee.utils.Connection;
import org.ixnolio.karaokee.utils.UserData;

public class CheckConnectionFragment extends Fragment {

    public interface StartSocketCaller {
        void startSocket(String ip, int port);
    }

    /**
     * Both methods are called only from setConnectionStatus, after a successful connection.
     */
    public interface SongUpdateCaller {
        void startUpdate(boolean needUpdate);
        void showView();
    }

    private StartSocketCaller caller;
    private SongUpdateCaller updateCaller;

    private EditText ipInput;
    private EditText portInput;
    private ButtonRectangle connect;
    private TextView loadText;
    private LinearLayout inputBar;
    private LinearLayout checkingBar;

    private UserData userData;
    private Context context;

    private static String IP;
    private static int PORT;
    /**
     * Set in onActivityCreated. It decides which view shows the success text and whether a failure
     * brings back the input bar.
     */
    private boolean restoreFromSaved;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.check_fragment, container, false);
        context = inflater.getContext();
        // Throws ClassCastException if the hosting context does not implement these interfaces.
        caller = (StartSocketCaller) inflater.getContext();
        updateCaller = (SongUpdateCaller) inflater.getContext();

        inputBar = (LinearLayout) v.findViewById(R.id.inputBar);
        ipInput = (EditText) v.findViewById(R.id.ip);
        portInput = (EditText) v.findViewById(R.id.port);
        connect = (ButtonRectangle) v.findViewById(R.id.connectBtn);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndStart();
            }
        });
        checkingBar = (LinearLayout) v.findViewById(R.id.checkingBar);
        loadText = (TextView) v.findViewById(R.id.checking);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so the input fields used in the else branch
        // already exist.
        userData = UserData.getInstance(getActivity());
        ConnectData savedData = userData.getConnectionData();
        PORT = savedData.getPort();
        IP   = savedData.getIp();

        // The default port with no IP is treated as "nothing saved"; any other stored pair is
        // reconnected automatically without user input.
        if (PORT == UserData.DEFAULT_PORT && IP == null) {
            restoreFromSaved = false;
            showInput();
        } else {
            restoreFromSaved = true;
            showChecking();
            // The fields are filled before connect() because connect() re-reads IP and PORT from
            // them.
            ipInput.setText(IP);
            portInput.setText(String.valueOf(PORT));
            connect();
        }
    }

    /**
     * Checks, in order, network availability, a non-empty IP and a non-empty port. The first check
     * that fails stops here with a toast or a field error.
     */
    private void checkAndStart() {
        if(Connection.isNetworkAvailable(getActivity())) {
            if (ipInput.getText().length() == 0) {
                ipInput.requestFocus();
                ipInput.setError(getResources().getString(R.string.data_input_null));
            } else if (portInput.getText().length() == 0) {
                portInput.requestFocus();
                portInput.setError(getResources().getString(R.string.data_input_null));
            } else {
                connect();
            }
        } else
            Toast.makeText(getActivity(), getResources().getString(R.string.wifi_disabled), Toast.LENGTH_LONG).show();
    }

    private void connect() {
        // Spaces are removed anywhere in the text, so " 80 80" becomes 8080. parseInt throws
        // NumberFormatException if the remaining text is not a whole number.
        PORT = Integer.parseInt(portInput.getText().toString().replace(" ", "").trim());
        IP   = ipInput.getText().toString().replace(" ", "").trim();
        // The inputs stay disabled until setConnectionStatus re-enables them, which blocks a
        // second attempt while one is in progress.
        ipInput.setEnabled(false);
        portInput.setEnabled(false);
        connect.setEnabled(false);
        caller.startSocket(IP, PORT);
    }

    /**
     * Saves the IP and port only on success. When an update is requested, a song download starts
     * only if the playlists table is empty; otherwise the main view is shown directly.
     */
    public void setConnectionStatus(boolean result, boolean needUpdate) {
        ipInput.setEnabled(true);
        portInput.setEnabled(true);
        connect.setEnabled(true);
        if (result) {
            String successText = context.getResources().getString(R.string.success);
            userData.saveConnectionData(IP, PORT);
            if (!restoreFromSaved)
                connect.setText(successText);
            else
                loadText.setText(successText);
            if (needUpdate) {
                if (Karaokee.getSongsDbHelper().isEmpty(SongsDataBase.PLAYLISTS_TABLE_NAME))
                    updateCaller.startUpdate(true);
                else
                    updateCaller.showView();
            } else
                updateCaller.showView();
        } else {
            // A failed automatic reconnect brings back the input bar. A failed manual attempt just
            // leaves the re-enabled inputs visible.
            if (restoreFromSaved) showInput();
        }
    }

    public void showInput() {
        inputBar.setVisibility(View.VISIBLE);
        checkingBar.setVisibility(View.GONE);
    }

    public void showChecking() {
        inputBar.setVisibility(View.GONE);
        checkingBar.setVisibility(View.VISIBLE);
    }
}
