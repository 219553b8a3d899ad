/*
 * Sends option changes and one combined option query to a server as tag-wrapped text lines. Each
 * setter saves the writer and a command kind in static fields and starts a ManageOptionsTask,
 * whose own field copies the kind as the task object is built. That task's background step picks
 * the command text with a switch and writes one frame. readOptions instead saves the writer,
 * reader and listener and starts ReadOptionsTask, which sends five queries together, reads the
 * whole reply and hands an Options object to the listener on the main thread.
 */
package org.ixnolio.karaokee.serverpart;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.Scanner;

import org.ixnolio.karaokee.interfaces.OnOptionsGetListener;
import org.ixnolio.karaokee.models.Options;

import static org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4;

/**
 * Reads and sets playback options over the shared socket. Every setter hands the static type
 * field to the task it makes, which copies it at once.
 */
public class OptionsControl {
    /**
     * Each command text follows the opening "<p>" of its frame, and ReadOptionsTask strips it from
     * replies again.
     */
    private static final String SET_VOLUME_COMMAND=unescapeHtml4("&#008;").toString();
    private static final String SET_TEMP_COMMAND=unescapeHtml4("&#010;").toString();
    private static final String SET_TONE_COMMAND=unescapeHtml4("&#009;").toString();
    private static final String AUTO_PAUSE_COMMAND=unescapeHtml4("&#006;").toString();
    private static final String AUTO_PLAY_COMMAND=unescapeHtml4("&#007;").toString();
    private static final String NEXT_BACK_MELODY_COMMAND = unescapeHtml4("&#019;").toString();
    private static final String NEXT_VIDEO_COMMAND=unescapeHtml4("&#018;").toString();



    /**
     * Read by a task when its background step runs, not when the task is made, so a later call
     * with another writer changes which writer a still-pending task uses.
     */
    private static PrintWriter printwriter;
    private static BufferedReader input;
    /**
     * Kinds picked by the switch in ManageOptionsTask; they must stay distinct, since duplicate
     * case labels would not compile.
     */
    private static final int VOLUME = 0;
    private static final int TEMP = 1;
    private static final int TONE = 2;
    private static final int AUTOPAUSE = 3;
    private static final int AUTOPLAY = 4;
    private static final int NEXT_MELODY=5;
    private static final int NEXT_VIDEO=6;

    private static  OnOptionsGetListener listener;
    /**
     * Written on the caller's thread and copied by the task that the setter makes, so setters
     * called back to back each send their own command type.
     */
    private static int type;

    public interface OptionsControler{
        void setVolume(String level);
        void setTemp(String level);
        void setTone(String level);
        void setAutoPause(boolean onOff);
        void setAutoPlay(boolean onOff);
        void setOrientation(int orientation);
        void nextBackMelody();
        void nextVideo();

    }

    /**
     * Sets type to VOLUME as a side effect; tasks already made keep their own type.
     */
    public static void readOptions(PrintWriter printwriter, BufferedReader input, OnOptionsGetListener listener){
        type=VOLUME;
        OptionsControl.printwriter = printwriter;
        OptionsControl.input=input;
        OptionsControl.listener=listener;

        new ReadOptionsTask().execute();
    }

    public static void setVolume(PrintWriter printwriter, String value){
        type = VOLUME;
        OptionsControl.printwriter=printwriter;
        new ManageOptionsTask().execute(value);
    }

    public static void setTemp(PrintWriter printwriter, String value){
        type = TEMP;
        OptionsControl.printwriter=printwriter;
        new ManageOptionsTask().execute(value);
    }

    public static void setTone(PrintWriter printwriter, String value){
        type = TONE;
        OptionsControl.printwriter=printwriter;
        new ManageOptionsTask().execute(value);
    }

    /**
     * The boolean travels as "1" or "0", the same text ReadOptionsTask treats as on.
     */
    public static void setAutopause(PrintWriter printwriter, boolean value){
        type = AUTOPAUSE;
        OptionsControl.printwriter=printwriter;
        new ManageOptionsTask().execute((value)?"1":"0");
    }

    public static void setAutoplay(PrintWriter printwriter, boolean value){
        type = AUTOPLAY;
        OptionsControl.printwriter=printwriter;
        new ManageOptionsTask().execute((value)?"1":"0");
    }

    /**
     * No value is passed; this kind's case never reads params.
     */
    public static void nextBackMelody(PrintWriter printwriter)
    {
        type=NEXT_MELODY;
        OptionsControl.printwriter=printwriter;
        new ManageOptionsTask().execute();
    }

    public static void nextVideo(PrintWriter printwriter)
    {
        type=NEXT_VIDEO;
        OptionsControl.printwriter=printwriter;
        new ManageOptionsTask().execute();
    }



    private static class ReadOptionsTask extends AsyncTask<Void,Void,Options>{


        @Override
        protected Options doInBackground(Void... params) {
            // All five queries go out in one println, and the reply fields below are read by
            // position in this same order.
            String send = "<p>"+SET_VOLUME_COMMAND+"get</p>"+
                    "<p>"+SET_TEMP_COMMAND+"get</p>"+
                    "<p>"+SET_TONE_COMMAND+"get</p>"+
                    "<p>"+AUTO_PAUSE_COMMAND+"get</p>"+
                    "<p>"+AUTO_PLAY_COMMAND+"get</p>";

            printwriter.println(send);
            Scanner s = new Scanner(input);
            s.useDelimiter("/n");
            // Lines are joined with nothing between them until the scanner has no next line, which
            // on a socket means the peer has closed its output, so this step waits for that.
            StringBuilder reply = new StringBuilder();
            while(s.hasNextLine()) reply.append(s.nextLine());

            // Only whole command texts and opening tags are removed; closing tags stay behind to
            // serve as the split points.
            String stripped = reply.toString().replace(SET_VOLUME_COMMAND, "")
                    .replace(SET_TONE_COMMAND, "")
                    .replace(SET_TEMP_COMMAND, "")
                    .replace(AUTO_PAUSE_COMMAND, "")
                    .replace(AUTO_PLAY_COMMAND, "")
                    .replace("<p>", "");

            // Example: "<p>" + volume command + "70</p><p>" + temp command + "5</p>" becomes
            // "70</p>5</p>" and splits into ["70", "5"], since split drops trailing empty pieces;
            // tone and both flags then keep the defaults of Options.
            String[] opt = stripped.split("</p>");

            Options options = new Options();

            // Each field has its own guard, so a short reply fills only the leading fields instead
            // of failing the whole read.
            try {
                options.setVolumeLevel(opt[0]);
            } catch (ArrayIndexOutOfBoundsException e) {

            }
            try {
                options.setTempLevel(opt[1]);
            } catch (ArrayIndexOutOfBoundsException e) {

            }
            try {
                options.setToneLevel(opt[2]);
            } catch (ArrayIndexOutOfBoundsException e) {

            }
            try {
                // Only the exact text "1" turns the flag on.
                options.setAutoPause(opt[3].equals("1"));
            } catch (ArrayIndexOutOfBoundsException e) {

            }
            try {
                options.setAutoPlay(opt[4].equals("1"));
            } catch (ArrayIndexOutOfBoundsException e) {

            }
            return options;
        }

        @Override
        protected void onPostExecute(Options options) {
            // Calls the static listener, so the result reaches the one stored by the latest
            // readOptions.
            listener.onOptionsGet(options);
            super.onPostExecute(options);
        }
    }

    private static class ManageOptionsTask extends AsyncTask<String, Void, Void>{
        /**
         * Shadows OptionsControl.type, so the switch below sees the kind the setter chose for this
         * task.
         */
        private final int type = OptionsControl.type;

        @Override
        protected Void doInBackground(String... params) {
            // Example: setVolume(w, "50") writes "<p>", the volume command text, "50" and "</p>"
            // as one line.
            StringBuilder send = new StringBuilder("<p>");
            // With no case for type, only an empty frame is sent. params[0] is read only by the
            // valued commands, which their setters always pass.
            switch (type){
                case AUTOPAUSE:
                    send.append(AUTO_PAUSE_COMMAND);
                    send.append(params[0]);
                    break;
                case AUTOPLAY:
                    send.append(AUTO_PLAY_COMMAND);
                    send.append(params[0]);
                    break;
                case TONE:
                    send.append(SET_TONE_COMMAND);
                    send.append(params[0]);
                    break;
                case VOLUME:
                    send.append(SET_VOLUME_COMMAND);
                    send.append(params[0]);
                    break;
                case TEMP:
                    send.append(SET_TEMP_COMMAND);
                    send.append(params[0]);
                    break;
                case NEXT_MELODY:
                    send.append(NEXT_BACK_MELODY_COMMAND);
                    break;
                case NEXT_VIDEO:
                    send.append(NEXT_VIDEO_COMMAND);
                    break;
            }
            send.append("</p>");
            printwriter.println(send.toString());
            return null;
        }
    }
}
