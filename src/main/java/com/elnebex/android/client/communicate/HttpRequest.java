/*
 * Uploads a file to the upload host as a hand-written multipart/form-data POST over a TLS socket,
 * and broadcasts the upload's progress. BETTERpostSocket builds the part preamble with
 * writeContent, fills the getPostHeader template, and writes both to the socket. It then runs an
 * UploadRunnable on a new thread and joins it. That runnable copies the file in chunks and writes
 * closingPart, while a scheduled ProgressUpdaterRunnable broadcasts readSoFar and can stop the
 * copy. After the join, the caller reads the status line and headers from the same socket and
 * turns them into a status code or an exception.
 */
package com.elnebex.android.client.communicate;

import android.content.Intent;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.data.FileState;
import com.elnebex.android.client.exception.UploadCanceledException;
import com.elnebex.android.client.exception.UploadIncompleteException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.utility.DeviceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.internal.tls.OkHostnameVerifier;

public class HttpRequest {
	
	/**
	 * The same boundary appears in the Content-Type header and in every part delimiter, so a
	 * change here changes both at once.
	 */
	private static final String boundary =  "-----------------------******";
	/**
	 * The CRLF that ends the file part, then the closing delimiter.
	 */
	private static final String closingPart = "\r\n" + "--" + boundary + "--\r\n";
	/**
	 * CRLF is used inside the multipart body only; the request headers built by getPostHeader end
	 * their lines with "\n".
	 */
	private static final String newLine = "\r\n";
    /**
     * Upper bound on each file chunk; the actual chunk is min(available(), 4096).
     */
    private static final int maxBufferSize = 4096;

	/**
	 * Returns a String.format template with three %s slots, filled in this order: request path,
	 * extra header lines, Content-Length. The token, license and CSID are inserted when the
	 * template is built, so each call reads the current access token.
	 */
	protected static String getPostHeader() throws Exception {

		StringBuffer s = new StringBuffer("POST %s HTTP/1.1\n");
		s.append("Host: ").append(Configuration.SERVER_HOST_UPLOAD);
		s.append("\nUser-Agent: ").append(MyApplicationAbstract.USER_AGENT);
		s.append("\nAccept: ").append("text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
		s.append("\nAccept-Language: ").append("en-us,en;q=0.5");
		s.append("\nAccept-Encoding: ").append("gzip,deflate");
		s.append("\nAuthorization: Bearer ").append(TokenManager.getInstance().getAccessToken());
		s.append("\njx_license: ").append(DeviceUtils.getLicense());
		s.append("\njx_csid: ").append(DeviceUtils.getCSID());
		s.append("\nAccept-Charset: ").append("ISO-8859-1,utf-8;q=0.7,*;q=0.7");
		s.append("\nKeep-Alive: ").append("300");
		s.append("\nConnection: ").append("keep-alive");
		// The extra headers go in the slot right after "\n". Each of them ends in "\n", so
		// Content-Type starts a line of its own, and with no extra headers it follows directly.
		s.append("\n%s"); // headers
		s.append("Content-Type: multipart/form-data; boundary=").append(boundary);
		s.append("\nContent-Length: %s");
		s.append("\n\n");

		return s.toString();
	}

	/**
	 * Runs on the scheduled executor, first after 1000 ms and then every 2000 ms, while the file
	 * is being written.
	 */
	private static final class ProgressUpdaterRunnable implements Runnable{
		
		private UploadRunnable uploadRunnable; // A call back!
		private String socketUrl;
		private long totalLength;
		private boolean _stop = false;
		
		private ProgressUpdaterRunnable(UploadRunnable uploadRunnable, String socketUrl, long totalLength){
			super();
			this.uploadRunnable = uploadRunnable;
			this.socketUrl = socketUrl;
			this.totalLength = totalLength;
		}
		@Override
		public void run() {
			JottaLog.eee("----------------- Run ProgressUpdaterRunnable._stop   >>>>>>>>>>>><<"+_stop);
			try {
				// Once stopped, each tick returns without broadcasting; only shutdownNow in
				// UploadRunnable or in the caller ends the schedule.
				if(_stop || Thread.currentThread().isInterrupted()){
					Thread.currentThread().interrupt();
					return;
				}

				// Update progress                   
				JottaLog.eee("----------------- Run Update soon called!!!! >>>>>>>>readSoFar>>>>>"+uploadRunnable.readSoFar);
				if(!NetworkStateReceiver.isUploadAllowed()){
					// Setting the writer's flag makes its copy loop exit at its next check, so the
					// upload stops between chunks.
					uploadRunnable._stop = true;  
				}
				Intent intent = new Intent(SyncConstants.DATA_UPLOADED_SIGNAL); // same action as the receiver's filter
				// The message is "path;bytesSoFar;total", e.g. "/jfs/a.jpg;8192;10342".
				intent.putExtra(SyncConstants.DATA_UPLOADED_SIGNAL_MSG,  socketUrl+";"+uploadRunnable.readSoFar+";"+totalLength);

				MyApplicationAbstract.getAppContext().sendBroadcast(intent);

			} catch (Exception e) {
				Thread.currentThread().interrupt();
				JottaLog.ex( e);
			}
		}
		
	}

	private static final class UploadRunnable implements Runnable{
		
		private static final int UPDATE_INTERVAL = 2000;
	
		private ProgressUpdaterRunnable     progressUpdaterRunnable;
		/**
		 * Runs progressUpdaterRunnable; it is shut down in run's finally block, or by the caller's
		 * catch.
		 */
		public  ScheduledExecutorService    _updateProgressTimersExecutor = Executors.newScheduledThreadPool(2);
		private volatile boolean       _stop = false;

		/**
		 * Written by the upload thread and read by the progress thread, hence volatile.
		 */
		public volatile long readSoFar = 0;
		
		private OutputStream writer   = null;
		private InputStream  stream   = null;
		/**
		 * Set in run's catch; the caller reads it only after join, which makes the write visible
		 * to it.
		 */
		public  Exception    fault = null;
		
		
		private UploadRunnable(OutputStream out, File file, String socketUrl, long totalLength) throws IOException{
			this.writer = out;
			progressUpdaterRunnable = new ProgressUpdaterRunnable(this, socketUrl, totalLength);
			// The file is opened here, so a missing file throws IOException in the caller's try
			// and becomes UploadCanceledException.
			stream = new FileInputStream(file);			
		}
		@Override
		public void run() {			 
			try {
				
				_updateProgressTimersExecutor.scheduleAtFixedRate(progressUpdaterRunnable, 1000, UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
				
				// Now for the file data
				int bufferSize = Math.min(stream.available(), maxBufferSize);
				byte[] buffer = new byte[bufferSize];
				// Read file
				int bytesRead = stream.read(buffer, 0, bufferSize);
				readSoFar = bytesRead;
				// The loop ends on a stop flag, an interrupt, or a read of 0 or -1. For an empty
				// file, bufferSize is 0, read returns 0, and only closingPart follows the
				// preamble.
				while (!_stop && !Thread.currentThread().isInterrupted() && bytesRead > 0) {
					writer.write(buffer, 0, bytesRead);
					bufferSize = Math.min(stream.available(), maxBufferSize);
					bytesRead = stream.read(buffer, 0, bufferSize);
					readSoFar += bytesRead;
				}
				
				// End part
				writer.write(closingPart.getBytes());
				writer.flush();
				progressUpdaterRunnable._stop = true;
				
			} catch (Exception e) {
				JottaLog.ex( e);
				fault = e;
				progressUpdaterRunnable._stop = true;
				Thread.currentThread().interrupt();
			}finally{
				try {
					stream.close();
				} catch (IOException e) {
					JottaLog.ex(e);
				}
				progressUpdaterRunnable._stop = true;
				// Ends the progress broadcasts whether the copy finished or failed.
				_updateProgressTimersExecutor.shutdownNow();
			}

		}
	}

	/**
	 * Builds every form field, then the header of the file part, ending in a blank line so the raw
	 * file bytes follow it directly. Fields come in the map's key order. The filename is
	 * URL-encoded, so "my photo.jpg" becomes "my+photo.jpg".
	 */
	private static String writeContent(Map<String, String> params, String fileName, String mimeType) throws UnsupportedEncodingException{

		String encodedFileName = URLEncoder.encode(fileName, "UTF-8");
		StringBuilder sb = new StringBuilder();
		// Write parameters
		for (String key : params.keySet()) {
			String value = params.get(key);

			sb.append("--");
			sb.append(boundary);
			sb.append(newLine);
			sb.append("Content-Disposition: form-data; name=\"");
			sb.append(key);
			sb.append("\"");
			sb.append(newLine);
			sb.append(newLine);
			sb.append(value);
			sb.append(newLine);
		}

		sb.append("--");
		sb.append(boundary);     
		sb.append(newLine);
		sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(encodedFileName).append("\"");
		sb.append(newLine);
		sb.append("Content-Type: ").append(mimeType);
		sb.append(newLine);
		sb.append(newLine);

		return sb.toString();
	}

	
	
	/**
	 * Returns the HTTP status code. Every exception raised inside the try, including the ones
	 * thrown here, leaves as UploadCanceledException, except UploadIncompleteException.
	 */
	public static int BETTERpostSocket(String url, Map<String, String> params, File file, long fileSize, String fileName,
	    String mimeType, Map<String, String> requestProperties) throws Exception {

		String urlString = url;
		
        Socket socket = null;
        OutputStream out      = null;
        BufferedReader reader = null;
        UploadRunnable runnable = null;
		try {
			String content   = writeContent(params, fileName, mimeType);
	        // Declared body length = preamble bytes + closingPart bytes + fileSize. A 10000-byte
	        // file adds exactly 10000.
	        long totalLength = content.getBytes().length + closingPart.length() + fileSize;

              if (url.startsWith("https://")) {
                    // The url's path (and query) is the request path. The host always comes from
                    // SERVER_HOST_UPLOAD, and a non-https url leaves the socket null.
                    urlString = new java.net.URL(url).getFile();
                    
                    // Only the part before any colon is used as the host; the port is always
                    // HTTPS_PORT.
                    String[] urlPieces = Configuration.SERVER_HOST_UPLOAD.split(":");
                    String host      = urlPieces[0];
                    socket = SSLSocketFactory.getDefault().createSocket(host, Configuration.HTTPS_PORT);
                    // The certificate must name the upload host, as for an https URL.
                    if (!OkHostnameVerifier.INSTANCE.verify(host, ((SSLSocket) socket).getSession())) {
                        throw new SSLPeerUnverifiedException(host);
                    }
              }

              if(socket == null) {
                  JottaLog.eee("*** Uploader failed socket is null!");
                  throw new UploadCanceledException();
              }
			
			//Write headers
           
                out = socket.getOutputStream();
				reader =  new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// A 60-second read timeout covers the response reads below; a timeout there ends
				// as UploadCanceledException.
				socket.setSoTimeout(1000*60);
				
				String headers = "";
				for(String name: requestProperties.keySet()){
					// For example, {"X-A": "1"} becomes "X-A: 1\n".
					headers += name+ ": " + requestProperties.get(name) + "\n";
				}
				
				out.write(String.format(getPostHeader(), urlString, headers, Long.toString(totalLength)).getBytes());
				out.write(content.getBytes());

				// Write the file body in a separate thread
					
					runnable = new UploadRunnable(out, file, urlString, totalLength);
					
					// The caller blocks on join, so the response is read only after the whole
					// body, closingPart included, has been sent or has failed.
					Thread uploadThread = new Thread(runnable);
					try {
						uploadThread.start();
						// The fault is known only once the file has been written.
						uploadThread.join();
					}catch(Exception e){
						
						JottaLog.ex(e);
						// The progress task is stopped before the exception leaves.
						runnable.progressUpdaterRunnable._stop = true;
						throw new UploadCanceledException();
						
					}
					if(runnable.fault != null){
						runnable.progressUpdaterRunnable._stop = true;
						throw new UploadCanceledException();
					}


				// process response ...                                                                      
					String line = reader.readLine();
					line = line.trim();
					// "HTTP/1.1 201 Created" splits into at most three pieces, and the second
					// piece, "201", is the status code.
					String[] statusCodeMessage = line.split(" ", 3);
					int statusCode = Integer.valueOf(statusCodeMessage[1]);

					// Read the response headers
					String uploadedStatus = "";

					line = reader.readLine();
					
					JottaLog.e("::::::::::::::::::::::::::::::::: statusCode:" + statusCode);
					
					// Header lines are read until the blank line that ends the response headers.
					while (!line.equals("")) {
						
						// --- Cancel logic -----------------
						if(Thread.currentThread().isInterrupted() || !NetworkStateReceiver.isUploadAllowed()){
							throw new UploadCanceledException();
						}
						//skip lines as we never know what can arrive in the response header
						if(!line.toLowerCase().startsWith("content-length:")){
							if(line.toLowerCase().startsWith("juploadedstatus:")) {
								// "juploadedstatus:" is 16 characters long, so "JUploadedStatus:
								// INCOMPLETE" yields "INCOMPLETE" in its original case.
								uploadedStatus = line.substring(16).trim();
							}else if(line.toLowerCase().startsWith("juploadedsize:")) {
								JottaLog.d(line);
								// A non-numeric size throws NumberFormatException, which leaves as
								// UploadCanceledException.
								Long.parseLong(line.substring(14).trim());
							}
						}
						
						line = reader.readLine();
					}
					// The incomplete marker is only checked on 200 or 201; any other status code
					// is returned unchanged.
					if (statusCode == HttpURLConnection.HTTP_OK ||statusCode == HttpURLConnection.HTTP_CREATED) {

						if (uploadedStatus.equals(FileState.INCOMPLETE.toString())) {
							throw new UploadIncompleteException();
						}
					}                                      
			return statusCode;

		} catch (Exception e) {
			
			JottaLog.ex( e);
			if (runnable != null) {
				// The executor is stopped here too, because an exception may come before
				// UploadRunnable's finally block has run.
				runnable._updateProgressTimersExecutor.shutdownNow();
			}
			if (e instanceof UploadIncompleteException) {
				throw e;
			}
			throw new UploadCanceledException();

		}finally {
			if(runnable != null){
				runnable.progressUpdaterRunnable._stop = true;
			}
			
			// Each close has its own try, so a failure to close one stream still lets the others
			// close.
			if( out != null) {
				try {
					out.close();     
				}catch (Exception e) {
					JottaLog.ex( e);
					
				}
			}
			if (reader != null) {
	            try {
					reader.close();
				} catch (Exception e) {
					JottaLog.ex( e);
				}
	        }                  
            if(socket != null) {
                try {
                        socket.close();
                }catch (Exception e) {
							JottaLog.ex( e);
						}
            }

		}
	}
}
