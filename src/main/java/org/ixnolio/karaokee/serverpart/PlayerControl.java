/*
 * Sends playback commands to a server as single tag-wrapped lines through a writer passed on each
 * call. Each public method records a command kind in the static type field and the writer in a
 * static field, then starts a ManagePlayerTask. The task copies the kind when it is built, and its
 * background step picks the command text, appends any playlist and song numbers, writes the frame
 * and logs it. Nothing is read back, so these calls need only a writer.
 */
package org.ixnolio.karaokee.serverpart;

import android.os.AsyncTask;
import android.util.Log;

import java.io.PrintWriter;

import static org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4;

/**
 * Sends player commands over the shared socket. Like OptionsControl, it passes the command kind to
 * the task through the static type field, which each task copies when it is made.
 */
public class PlayerControl {
    /**
     * Read only when a task's background step runs, so it holds whichever writer the latest call
     * stored.
     */
    private static PrintWriter printwriter;

    private static final String PLAY_COMMAND=unescapeHtml4("&#001;").toString();
    private static final String ADD_TO_PLAYLIST_COMMAND = unescapeHtml4("&#005;").toString();
    private static final String PAUSE_COMMAND = unescapeHtml4("&#003;").toString();
    private static final String PLAY_PLAYLIST_COMMAND = unescapeHtml4("&#004;").toString();
    private static final String STOP_COMMAND = unescapeHtml4("&#002;").toString();
    private static final String CLEAR_PLAYLIST_COMMAND = unescapeHtml4("&#013;").toString();
    /**
     * Built from the same character reference as the tone command in OptionsControl and the
     * SEPARATOR in PlaylistManger.
     */
    private static final String SEPARATOR = unescapeHtml4("&#009;").toString();


    /**
     * Kinds picked by the task's switch; a value with no case adds no command text to the frame.
     */
    private static final int PLAY=0;
    private static final int ADD_TO_PLAYLIST =1;
    private static final int PAUSE=2;
    private static final int STOP=3;
    private static final int CLEAR_PLAYLIST=4;
    private static final int PLAY_PLAYLIST=5;
    private static int type;

    public interface PlayerManager{
        void pause();
        void stop();
        void clearPlaylist();
        /**
         * playlistNumber and songNumber go in the PLAY and ADD_TO_PLAYLIST frames in that order,
         * each followed by SEPARATOR.
         */
        void play(int playlistNumber, int songNumber);
        void getLyrics(int playlistNumber, int songNumber);
        void addToPlayList(int playlistNumber, int songNumber);
        void playPlaylist();

    }

    public static void addToPlaylist(PrintWriter printwriter, int playlistNumber, int songNumber) {
        type = ADD_TO_PLAYLIST;
        PlayerControl.printwriter = printwriter;
        // The two ints are boxed into the Integer varargs and read back as params[0] and
        // params[1].
        new ManagePlayerTask().execute(playlistNumber, songNumber);
    }

    public static void play(PrintWriter printwriter, int playlistNumber, int songNumber) {
        type = PLAY;
        PlayerControl.printwriter = printwriter;
        new ManagePlayerTask().execute(playlistNumber, songNumber);
    }

    public static void playPlaylist(PrintWriter printwriter) {
        type = PLAY_PLAYLIST;
        PlayerControl.printwriter = printwriter;
        // Commands without numbers pass no params, and their cases never index the array.
        new ManagePlayerTask().execute();
    }

    public static void pause(PrintWriter printwriter) {
        type = PAUSE;
        PlayerControl.printwriter = printwriter;
        new ManagePlayerTask().execute();
    }

    public static void stop(PrintWriter printwriter) {
        type = STOP;
        PlayerControl.printwriter = printwriter;
        new ManagePlayerTask().execute();
    }

    public static void clearPlaylist(PrintWriter printwriter) {
        type = CLEAR_PLAYLIST;
        PlayerControl.printwriter = printwriter;
        new ManagePlayerTask().execute();
    }

    private static class ManagePlayerTask extends AsyncTask<Integer, Void, Void>{
        /**
         * Shadows PlayerControl.type and is set as the task is constructed, so calls made back to
         * back each send their own command.
         */
        private final int type = PlayerControl.type;

        @Override
        protected Void doInBackground(Integer... params) {
            StringBuilder send = new StringBuilder("<p>");
            switch (type){
                case ADD_TO_PLAYLIST:
                    send.append(ADD_TO_PLAYLIST_COMMAND);
                    // Example: with playlist 1 and song 42 the body is the command text, then 1,
                    // SEPARATOR, 42, SEPARATOR.
                    send.append(params[0]);
                    send.append(SEPARATOR);
                    send.append(params[1]);
                    send.append(SEPARATOR);
                    break;
                // Example: play(w, 3, 7) puts the play command text, "3", SEPARATOR, "7" and
                // SEPARATOR after the opening tag.
                case PLAY:
                    send.append(PLAY_COMMAND);
                    send.append(params[0]);
                    send.append(SEPARATOR);
                    send.append(params[1]);
                    send.append(SEPARATOR);
                    break;
                case PAUSE:
                    send.append(PAUSE_COMMAND);
                    break;
                case STOP:
                    send.append(STOP_COMMAND);
                    break;
                case CLEAR_PLAYLIST:
                    send.append(CLEAR_PLAYLIST_COMMAND);
                    break;
                case PLAY_PLAYLIST:
                    send.append(PLAY_PLAYLIST_COMMAND);
                    break;
            }
            send.append("<p>");
            printwriter.println(send.toString());
            // Logs the exact frame just sent, at debug level.
            Log.d("PLAYER CONTROL", send.toString());
            return null;
        }
    }


}
