/*
 * Fetches the current playlist, the play status and a song's lyrics from a server through a reader
 * and writer the caller supplies. getPlaylist and checkStatus store the streams and a
 * PlaylistManagerListener in static fields and start a task. getLyrics stores only the streams and
 * gives its own LyricsGetListener to the task. Each task writes one request line, reads the reply
 * with a Scanner on the shared reader in its background step, and calls its listener on the main
 * thread.
 */
package org.ixnolio.karaokee.serverpart;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.ixnolio.karaokee.R;
import org.ixnolio.karaokee.models.Song;

import static org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4;

public class PlaylistManger {
    private static final String GET_PLAYLIST = "<p>" + unescapeHtml4("&#113;").toString() + "</p>";
    private static final String GET_STATUS = "<p>" + unescapeHtml4("&#012;").toString() + "get</p>";
    private static final String GET_LYRICS = unescapeHtml4("&#107;").toString();
    private static final String SEPARATOR = unescapeHtml4("&#009;").toString();
    /**
     * Status field value that means the playlist is playing; any other value, including a missing
     * field, is reported as paused.
     */
    private static final String PLAYLIST_IS_PLAYING = "4";
    private static PlaylistManagerListener listener;
    private static BufferedReader input;
    private static PrintWriter printwriter;

    public interface PlaylistManagerListener {
        void onPlayListGet(List<Song> songs);

        void onStatusGet(boolean isPaused);
    }

    public interface LyricsGetListener {
        void onLyricsGet(String lyrics);
    }


    public static void getPlaylist(Context context, BufferedReader input, PrintWriter printwriter, PlaylistManagerListener listener) {
        PlaylistManger.listener = listener;
        PlaylistManger.input = input;
        PlaylistManger.printwriter = printwriter;
        // The divider string from resources becomes params[0], and split uses it as a regular
        // expression, so it must match the reply's field divider as a pattern.
        new GetPlayListTask().execute(context.getResources().getString(R.string.divider));
    }

    public static void checkStatus(BufferedReader input, PrintWriter printwriter, PlaylistManagerListener listener) {
        PlaylistManger.listener = listener;
        PlaylistManger.input = input;
        PlaylistManger.printwriter = printwriter;
        new ReadStatus().execute();
    }

    public static void getLyrics(BufferedReader input, PrintWriter printwriter, int playlistNumber, int songNumber, LyricsGetListener listener) {
        PlaylistManger.input = input;
        PlaylistManger.printwriter = printwriter;
        // The listener lives inside the task, so later calls do not redirect a pending lyrics
        // result, though input and printwriter are still shared.
        new GetLyrics(listener).execute(playlistNumber, songNumber);
    }


    private static class GetLyrics extends AsyncTask<Integer, Integer, String> {
        private LyricsGetListener listener;

        public GetLyrics(LyricsGetListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Example: playlist 2 and song 15 give "<p>", then GET_LYRICS, 2, SEPARATOR, 15,
            // "</p>".
            printwriter.println("<p>" + GET_LYRICS + params[0] + SEPARATOR + params[1] + "</p>");
            StringBuilder lyrics = new StringBuilder();
            String line;
            Scanner s = new Scanner(input);
            s.useDelimiter("/n");
            // Lines are joined with "\n" between them, and reading stops after the first line
            // containing "</p>" or at end of stream.
            while (s.hasNextLine()) {
                line = s.nextLine();
                lyrics.append(line);
                if (line.contains("</p>")) break;
                else lyrics.append("\n");
            }

            // The frame's opening tag with the command and its closing tag are removed as whole
            // strings, so the lyric text keeps every character.
            return lyrics.toString().replace("<p>" + GET_LYRICS, "").replace("</p>", "");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            listener.onLyricsGet(s);

        }
    }

    private static class GetPlayListTask extends AsyncTask<String, Integer, List<Song>> {

        @Override
        protected List<Song> doInBackground(String... params) {

            printwriter.println(GET_PLAYLIST);


            List<Song> playList = new ArrayList<>();
            String line;
            Scanner s = new Scanner(input);
            s.useDelimiter("/n");
            // Each line holds one song; the loop ends on a line that is exactly "</p>" or at end
            // of stream.
            while (s.hasNextLine()) {
                line = s.nextLine();
                if (line.equals("</p>")) break;
                // Removes the echoed request frame and any loose tags, so only the divided fields
                // remain.
                line = line.replace(GET_PLAYLIST, "").replace("<p>", "").replace("</p>", "");
                String[] song = line.split(params[0]);
                // Lines with fewer than two fields, such as an empty line, are skipped.
                if(song.length>1)
                {
                    Song currentSong = new Song();
                    // Example: with D as the divider, "12DTitleDArtistD*" gives id "12", title
                    // "Title", artist "Artist" and back "1"; tone and tip stay unset because their
                    // indexes are out of range.
                    try
                    {
                        currentSong.setId(song[0]);
                    }catch (ArrayIndexOutOfBoundsException e){

                    }

                    try{
                        currentSong.setTitle(song[1]);
                    }catch (ArrayIndexOutOfBoundsException e){

                    }

                    try{
                        currentSong.setArtist(song[2]);
                    }catch (ArrayIndexOutOfBoundsException e){

                    }

                    try
                    {
                        // A field containing "*" anywhere sets back to "1"; any other text gives
                        // "0".
                        currentSong.setBack((song[3].contains("*"))?"1":"0");
                    }catch (ArrayIndexOutOfBoundsException e){

                    }

                    try
                    {
                        currentSong.setTone(song[4]);
                    }catch (ArrayIndexOutOfBoundsException e){

                    }

                    try
                    {
                        currentSong.setTip(song[5]);
                    }catch (ArrayIndexOutOfBoundsException e){

                    }

                    if(!currentSong.isEmpty()) playList.add(currentSong);

                }
            }

            return playList;
        }

        @Override
        protected void onPostExecute(List<Song> songs) {

            super.onPostExecute(songs);
            listener.onPlayListGet(songs);
        }
    }

    private static class ReadStatus extends AsyncTask<Void, Integer, String>{

        @Override
        protected String doInBackground(Void... params) {
            printwriter.println(GET_STATUS);
            // Collects every line until the scanner reports no more, which on a socket means the
            // peer has closed its output.
            StringBuilder reply = new StringBuilder();
            Scanner s = new Scanner(input);
            s.useDelimiter("/n");
            while(s.hasNextLine()) reply.append(s.nextLine());
            // Tags are removed as whole strings, then SEPARATOR splits the reply as a pattern; the
            // status is the second field, and the first is ignored.
            String[] status = reply.toString().replace("<p>","").replace("</p>","").split(SEPARATOR);
            String statusText = "";
            try{
                statusText=status[1];
            }catch (ArrayIndexOutOfBoundsException e){

            }

            return statusText;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // isPaused is true for every status except PLAYLIST_IS_PLAYING, so an empty status
            // reads as paused.
            listener.onStatusGet(!PLAYLIST_IS_PLAYING.equals(s));
        }
    }

}
