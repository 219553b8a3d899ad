/*
 * Asks a server for its version through a reader and writer the caller supplies, then tells a
 * listener whether the reply equals SUPPORTED_VERSION. perform stores the streams and listener in
 * static fields and starts an AsyncTask. The task's background step writes the request and reads
 * one reply frame, and its main-thread step calls the listener with the result of the comparison.
 */
package org.ixnolio.karaokee.serverpart;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import static org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4;

/**
 * Sends a version request over a socket stream already opened elsewhere and reports whether the
 * reply matches SUPPORTED_VERSION.
 */
public class CheckVersion {
    private static final String SUPPORTED_VERSION = "0.2";
    private static final String READ_VERSION =
            "<p>" + unescapeHtml4("&#101;").toString() + "</p>";

    public interface VersionCheckListener{
        void onVersionCheck(boolean isUpToDate);
    }

    /**
     * Static, so a second perform before the first task finishes makes both tasks use the newer
     * listener and streams.
     */
    private static VersionCheckListener listener;
    private static BufferedReader input;
    private static PrintWriter printwriter;

    public static void perform(BufferedReader input, PrintWriter printwriter, VersionCheckListener listener){
        CheckVersion.listener=listener;
        CheckVersion.printwriter=printwriter;
        CheckVersion.input=input;
        new CheckVersoinTask().execute();
    }


    private static class CheckVersoinTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            printwriter.println(READ_VERSION);
            StringBuilder p= new StringBuilder();
            try {
                while (true) {
                    // Reads one character at a time until the text ends with "</p>" or the stream
                    // ends; on IOException the text read so far is kept and still compared.
                    int c = input.read();
                    if (c == -1) break;
                    p.append((char) c);
                    if (p.toString().endsWith("</p>")) break;

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return p.toString().replaceAll("[<p>,</p>,"+ unescapeHtml4("&#101;").toString()+"]", "");
        }

        @Override
        protected void onPostExecute(String version) {
            // An empty reply, as when the stream ends at once, never equals SUPPORTED_VERSION and
            // so reports false.
            listener.onVersionCheck(version.equals(SUPPORTED_VERSION));
        }
    }
}
