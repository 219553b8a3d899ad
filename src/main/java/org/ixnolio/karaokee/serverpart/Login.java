/*
 * Sends either a login request carrying a password or, with a null password, a status request,
 * then reads one reply frame and reports the outcome to an OnLogInOutListener. perform saves the
 * streams and listener in static fields that the task reads later, so calls that overlap share the
 * newest values. The listener runs on the main thread after the background read.
 */
package org.ixnolio.karaokee.serverpart;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import org.ixnolio.karaokee.interfaces.OnLogInOutListener;

import static org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4;

public class Login {
    private static final String LOGIN_STATUS=
            "<p>" + unescapeHtml4("&#105;").toString()+"</p>";
    private static final String RESULT_SUCCESS="1";
    private static final String RESULT_FAIL="0";

    private static OnLogInOutListener listener;
    private static BufferedReader input;
    private static PrintWriter printwriter;


    public static void perform(String password, BufferedReader input, PrintWriter printwriter, OnLogInOutListener listener)
    {
        Login.listener=listener;
        Login.printwriter=printwriter;
        Login.input=input;
        new LoginTask().execute(password);
    }

    private static class LoginTask extends AsyncTask<String,Void,String>{


        @Override
        protected String doInBackground(String...params) {
            // The request is built before the null check, but it is only sent when params[0] is
            // non-null.
            String request = "<p>"+  unescapeHtml4("&#104;").toString()+ params[0]+"</p>";
            if(params[0]!=null){
                printwriter.println(request);
            }else printwriter.println(LOGIN_STATUS);

            StringBuilder p= new StringBuilder();
            try {
                while(true) {
                    int c =input.read();
                    if(c==-1) break;
                    p.append((char) c);
                    if(p.toString().endsWith("</p>")) break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Deletes each single character listed in the bracket class, not whole tags, which
            // leaves only the status digit of a normal reply.
            return p.toString().replaceAll("[<p>,i,</p>]", "");
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            // Only an exact "1" or "0" counts as an answer; anything else, such as the empty
            // string when the stream ends at once, gives onLogin(false, false).
            if(status.equals(RESULT_SUCCESS))
            {
                Log.e("Login", "LOGIN SUCCESS");
                listener.onLogin(true, true);
            }
            else if(status.equals(RESULT_FAIL))
            {
                Log.e("Login", "LOGIN FALSE");
                listener.onLogin(true, false);
            }
            else
            {
                Log.e("Login", "SOCKET CLOSED");
                listener.onLogin(false, false);
            }
        }
    }

}
