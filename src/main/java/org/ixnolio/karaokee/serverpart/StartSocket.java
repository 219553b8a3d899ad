/*
 * Opens a TCP connection on a background task and hands the socket and its text streams to a
 * listener. start loads three error messages and stores the listener, then runs StartSocketTask,
 * which resolves the address, connects with timeouts and wraps the streams. The listener gets null
 * as the result on success or one of the messages on failure. Socket and streams sit in static
 * fields, so each call overwrites them.
 */
package org.ixnolio.karaokee.serverpart;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import org.ixnolio.karaokee.R;
import org.ixnolio.karaokee.models.ConnectData;

public class StartSocket {
	
	/**
	 * Both in milliseconds: connect waits up to 2000 ms, and each later read blocking over 1500 ms
	 * throws SocketTimeoutException.
	 */
	public final static int CONNECTION_TIMEOUT = 2000;
	public final static int SOCKET_TIMEOUT = 1500;
	public final static String CHARSET_NAME = "UTF-8";

	private static OnSocketCreatedListener listener;

	private static Socket socket;
	private static PrintWriter printwriter;
	private static BufferedReader input;
			
	private static String UNKNOWN_HOST_EXCEPTION;
	private static String IO_EXCEPTION;
	private static String ILLEGAL_ARG_EXCEPTION;
				
	public static void start(Context context, ConnectData connectData, OnSocketCreatedListener listener) {
		UNKNOWN_HOST_EXCEPTION = context.getResources().getString(R.string.unknown_host_exception);
		IO_EXCEPTION = context.getResources().getString(R.string.timeout_exception);
		ILLEGAL_ARG_EXCEPTION = context.getResources().getString(R.string.illegal_arg_exception);
		
		StartSocket.listener = listener;
						
		try {
			new StartSocketTask().execute(connectData);
		} catch (IllegalArgumentException e)	{
			e.printStackTrace();
			// Called straight from start here, with whatever socket and streams an earlier call
			// left, possibly null.
			listener.onSocketCreated(ILLEGAL_ARG_EXCEPTION, socket, input, printwriter);
		}
	}
	
	public interface OnSocketCreatedListener {
		void onSocketCreated(String result, Socket socket, BufferedReader input, PrintWriter printwriter);
	}
		    
    private static class StartSocketTask extends AsyncTask<ConnectData, Void, String> { 
    	
        @Override
        protected String doInBackground(ConnectData... connectData) {      
            InetSocketAddress socket_address = null;
            try {
            	// Name resolution may query DNS, which is one reason this runs off the main
            	// thread.
            	socket_address = createAddress(connectData[0].getIp(), connectData[0].getPort());
            } catch (UnknownHostException e) {
            	e.printStackTrace();
            	return UNKNOWN_HOST_EXCEPTION;
            } catch (IllegalArgumentException e) {
            	// A port outside 0..65535.
            	e.printStackTrace();
            	return ILLEGAL_ARG_EXCEPTION;
            }
            try {	
                socket = new Socket();
                // Set before connect so it applies to every later read.
                socket.setSoTimeout(SOCKET_TIMEOUT);
				socket.connect(socket_address, CONNECTION_TIMEOUT);
				input = new BufferedReader(new InputStreamReader(socket.getInputStream(), Charset.forName(CHARSET_NAME)));
				// autoFlush true makes each println go out at once.
				printwriter = new PrintWriter(socket.getOutputStream(),true);
            } catch (IOException e) {
            	e.printStackTrace();
            	// Releases a socket that was created but failed to connect or open its streams.
            	closeSocket();
            	return IO_EXCEPTION;
            }
            // null signals success to the listener.
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
     		super.onPostExecute(result);
     		listener.onSocketCreated(result, socket, input, printwriter);
        }
        
        private void closeSocket() {
        	if (socket!=null) {
        		try {
        			// Shutdown errors are ignored so close still runs.
        			if (!socket.isInputShutdown()) {
        				socket.shutdownInput();
        			}
        			if (!socket.isOutputShutdown()) {
        				socket.shutdownOutput();
        			}
        		}catch (Exception e){
        			
        		}      	
            	try {
        			socket.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        }
    }

	private static InetSocketAddress createAddress(String ip, int port) throws UnknownHostException, IllegalArgumentException {	
		return new InetSocketAddress(InetAddress.getByName(ip), port);
	}
}
