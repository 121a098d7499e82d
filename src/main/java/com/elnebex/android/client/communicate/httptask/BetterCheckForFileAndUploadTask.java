/*
 * Checks whether a local file is already stored on the server and uploads it if not, running each
 * task on a shared static thread pool. run() builds the file, its size and MD5, then sends a GET
 * carrying them. The reply code picks the next step: record the file as done, re-post to a copy
 * marked deleted, post a follow-up naming the server's existing path and revision, or upload the
 * file with uploadFile. A missing mount point makes handleMakeMountPoint create it and restart the
 * whole check. Each successful path ends in updateDBAndFinish, and abortServiceIfNeeded is checked
 * at several points so a disallowed network or an interrupted thread stops the task with
 * UploadCanceledException.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backend.jfs.JFS;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.JottaXmlParser;
import com.elnebex.android.client.communicate.kevinsawicki.HttpRequest;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.exception.AccountLockedException;
import com.elnebex.android.client.exception.AccountOutOfSpaceException;
import com.elnebex.android.client.exception.AuthorizationException;
import com.elnebex.android.client.exception.HttpNetworkException;
import com.elnebex.android.client.exception.HttpRetryException;
import com.elnebex.android.client.exception.JottaStatusTypes;
import com.elnebex.android.client.exception.PreProcessUploadException;
import com.elnebex.android.client.exception.UpdateDbTaskFailedException;
import com.elnebex.android.client.exception.UploadCanceledException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.HttpPath;
import com.elnebex.android.client.utility.Utility;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.activation.MimetypesFileTypeMap;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;

public abstract class BetterCheckForFileAndUploadTask extends
		BetterHttpBaseTask<Void, Object> {

	/**
	 * Numbers upload threads from 1 and runs them three steps above normal priority.
	 */
	private static ThreadFactory uploadThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);
		public Thread newThread(Runnable r) {
			String t_name = "BetterCheckForFileAndUploadTask Thread#"+ mCount.getAndIncrement();
			JottaLog.eee("||%|| Thread name >"+t_name  );
			Thread t = new Thread(r, t_name);				
			t.setPriority(Thread.NORM_PRIORITY + 3);
			return t;
		}
	};
	/**
	 * Holds at most 150 waiting uploads; a ThreadPoolExecutor only grows past its 8 core threads
	 * when this queue is full, so extra threads appear only under that backlog.
	 */
	public static BlockingQueue<Runnable> uploadThreadWorkQueue = new LinkedBlockingQueue<Runnable>(150);
	/**
	 * With 50 threads busy and 150 tasks queued, DiscardPolicy drops further submissions silently
	 * and the dropped task never runs; threads above the core 8 exit after 1 second idle.
	 */
	public static ThreadPoolExecutor uploadThreadPoolExecutor =
			new ThreadPoolExecutor(8, 50, 1, TimeUnit.SECONDS,
					uploadThreadWorkQueue, uploadThreadFactory, new ThreadPoolExecutor.DiscardPolicy());
	

	@Override
	public void execute() {
		// shutdownThreadPool leaves a shut-down executor behind, so a new one is built on the same
		// static queue and factory before submitting.
		if (uploadThreadPoolExecutor.isShutdown()) {
			uploadThreadPoolExecutor =new ThreadPoolExecutor(8, 50, 1, TimeUnit.SECONDS,
					uploadThreadWorkQueue, uploadThreadFactory, new ThreadPoolExecutor.DiscardPolicy());
		}
		super.executeOnExecutor(uploadThreadPoolExecutor, parameterT);
	}

	public static void shutdownThreadPool(){	
		// Only the first call shuts the pool; tasks already queued still run, and the next
		// execute() replaces the executor.
		if (uploadThreadPoolExecutor!=null  && !uploadThreadPoolExecutor.isShutdown() && !uploadThreadPoolExecutor.isTerminating()) {
			uploadThreadPoolExecutor.shutdown();
		}
	}

	protected abstract void onFileIsUploaded();
	protected abstract void onResultFail(Exception result);

	protected JottaXmlParser parser = new JottaXmlParser();
	protected SyncType syncType;

	protected File file;
	protected String md5;
	protected String mimeType=null;
	protected long size;	
	protected long lastModifiedDate;
	protected UpdateDbTask _updateDbTask=null;
	protected AbstractFileItemInfo fileItemInfo; 

	protected BetterCheckForFileAndUploadTask(AbstractFileItemInfo fileItemInfo) {
		
		super(fileItemInfo, false);
		
		this.syncType=fileItemInfo.syncType;
		this.lastModifiedDate=fileItemInfo.modifiedDate;

		this.fileItemInfo=fileItemInfo;

		// The check request accepts 303 and 404 as well as 200 and 201 because doUploadRequest has
		// its own branch for each.
		acceptedCodes = new Integer[] {HttpURLConnection.HTTP_OK,
				HttpURLConnection.HTTP_CREATED,
				HttpURLConnection.HTTP_SEE_OTHER,
				HttpURLConnection.HTTP_NOT_FOUND };
		
		retryCodes = new Integer[] {HttpURLConnection.HTTP_INTERNAL_ERROR ,HttpURLConnection.HTTP_NOT_FOUND };
		
		// Stays at 2 for this task until handleMakeMountPoint lowers it to 1.
		MAX_DEFAULT_RETRIES = 2;
	}

	/**
	 * Temp files are deleted here and also straight after the POST in uploadFile; File.delete just
	 * returns false when the file is already gone.
	 */
	private void _onFileIsUploaded(){		
		if(fileItemInfo!=null && fileItemInfo.isTempFile) {
			if(file!=null) {
				file.delete();
			}
		}
		onFileIsUploaded();			
	}

	@Override
	protected void handleResult(Void result) {
		_onFileIsUploaded();

	}

	@Override
	protected void handleException() {
		// exception is the failure recorded by the base task, handed to the subclass unchanged.
		onResultFail(this.exception);
	}

	@Override
	protected Void run(Object... parameters) throws Exception {
		abortServiceIfNeeded("BetterCheckForFileAndUploadTask:run()");	
		return doUploadRequest();

	}

	private Void doUploadRequest()  throws Exception{
		try{
			// Any failure to produce the local file, including a null result, becomes
			// PreProcessUploadException; the cause is only logged.
			file=fileItemInfo.makeFile();			
		}catch (Exception e) {
			JottaLog.ex(e);
			throw new PreProcessUploadException();
		}

		if (file == null) {          
			throw new PreProcessUploadException();	
		}
		size = file.length();

		try {			 	 				
			// If checksumming fails, the path is handed to the media scanner before the original
			// exception is rethrown.
			md5=Utility.createChecksum(file);				
		}catch (Exception e) {
			MyApplicationAbstract.scanExternalMediaUri(MyApplicationAbstract.getAppContext(), file.getAbsolutePath(), null);
			throw e;
		}

		// The check GET carries checksum and byte size as query parameters, e.g. jwfilesize=2048
		// for a 2048-byte file, with the MD5 as jwchecksum.
		HttpPath path=HttpPath.buildPath(fileItemInfo);
		path.addParam(new BasicNameValuePair("jwchecksum",md5));
		path.addParam(new BasicNameValuePair("jwfilesize",""+size));


		HttpRequest request=this.makeGetRequest(path.constructURI().toString());
		int responseStatusCode=request.code();


		if (responseStatusCode == HttpURLConnection.HTTP_OK
				|| responseStatusCode == HttpURLConnection.HTTP_CREATED) {
			abortServiceIfNeeded("BetterCheckForFileAndUploadTask:doUploadRequest()");

			// No rows in the reply means nothing matching is stored, so the file is uploaded.
			Document resultDocument = parser.parseInputStream(request.buffer());
			JottaLog.d("All ok resp 200 file is on server");
			ArrayList<AbstractFileItemInfo> result = parser
					.getFileRowsSANEVER(resultDocument);
			if (result.isEmpty()) {			
				return uploadFile();
			} 
			else {
				// Only the first row is examined; deleted == null means a live copy exists, so
				// only the local database is updated.
				if(result.get(0).deleted==null){
					JottaLog.w("File is on server! :)");
					updateDBAndFinish();
					return null;
				}
				else if(result.get(0).deleted==null) {
					throw new Exception("Result failed to be parsed!");
				} else { 
					
					// Deleted file
					HttpPath fp2=new HttpPath(path.getPath());
					// For a copy marked deleted, the same path is posted again with rs=true; a 303
					// answer raises HttpRetryException, any other answer counts as done.
					fp2.addParam(new BasicNameValuePair("rs","true"));
										
					if(makePostRequest(fp2.constructURI().toString()).code()==HttpURLConnection.HTTP_SEE_OTHER){
						throw new HttpRetryException();
					}
					updateDBAndFinish();
					return null;
					
				}
			}
		}
		else if (responseStatusCode == HttpURLConnection.HTTP_SEE_OTHER) {
			abortServiceIfNeeded("BetterCheckForFileAndUploadTask:doUploadRequest()");

			Document parsedDocument = parser.parseInputStream(request.buffer());
			ArrayList<AbstractFileItemInfo> result = parser.getFileRowsSANEVER(parsedDocument);
			// A 303 reply with no rows makes get(0) throw IndexOutOfBoundsException and the task
			// fails.
			AbstractFileItemInfo fi=result.get(0);
			// The server path is made relative and URL-decoded, e.g. JFS.BASE_URL +
			// "Photos/a%20b.jpg" becomes "/Photos/a b.jpg", then sent as cpr with the row's
			// revision number as rev.
			String path2=		fi.localPath.replace(JFS.BASE_URL, "/");
			String encodedParam = URLDecoder.decode(path2, "UTF-8");

			HttpPath fp2=HttpPath.buildPath(fileItemInfo);
			fp2.addParam(new BasicNameValuePair("cpr",encodedParam));
			fp2.addParam(new BasicNameValuePair("rev",""+fi.currentRevionsNumber));

			HttpRequest request2=makePostRequest(fp2.constructURI().toString());
			int responseStatusCoder=request2.code();            
			// A second 303 fails the task with a plain exception rather than looping.
			if(responseStatusCoder==HttpURLConnection.HTTP_SEE_OTHER){
				throw new Exception("Upload failed, 303 answered 303...");
			}
			else {
				updateDBAndFinish();
				return null;
			}	
		}
		else if (responseStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
			JottaLog.d("!!!!!!!!!!!!1 responseStatusCode  === 404 >>>>>"+responseStatusCode);
			// 404 means the server has no such file, so it is uploaded directly.
			return uploadFile();
		}
		else {
			throw new Exception("Upload failed...");
		}
	}

	private Void uploadFile() throws Exception {		
		JottaLog.d("!!!!!!!!!!!!  uploadFile  !!!!!!!!");
		abortServiceIfNeeded("BetterCheckForFileAndUploadTask:uploadFile()");	
		
		// now is used only when the item has no added date.
		long now=Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).getTimeInMillis();		
		// From here only 200 and 201 count as success; handleMakeMountPoint restores the wider set
		// before it repeats the check.
		acceptedCodes = new Integer[] {	HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED };	
		
		if (mimeType == null) {		
			// Guessed from the file name only when mimeType has not been set already.
			mimeType = new MimetypesFileTypeMap().getContentType(file);
		}	

		Map<String, String> vars =new HashMap<String, String>();
		vars.put("JMd5",md5);
		// JSize is read from the file again rather than taken from size.
		vars.put("JSize",Long.toString(file.length()));
		
		// Set times; a missing modified date falls back to the created date
		long _addedDate = (fileItemInfo.addedDate == 0) ? now : fileItemInfo.addedDate ;
		// E.g. addedDate 0 and modifiedDate 0 give created = modified = now; a set addedDate with
		// modifiedDate 0 makes modified equal created.
		long _modifiedDate = (fileItemInfo.modifiedDate == 0) ? _addedDate : fileItemInfo.modifiedDate ;
		

		SimpleDateFormat sdf=Configuration.getISO8601();
		String modified=sdf.format(_modifiedDate);
		String created=sdf.format(_addedDate);
		
		Map<String, String> headers=new HashMap<String, String>();
		headers.put("created",created);
		headers.put("modified",modified);
		headers.put("md5",md5);
		// The checksum and both timestamps go out twice, as headers and as form variables in vars.
		headers.put("noNewRevision","true");		
		
		vars.put("JModified",modified);
		vars.put("JCreated",created);
		HttpPath fp = HttpPath.buildPath(fileItemInfo);
		String path = fp.constructURI().toString();
		
		
		/* Post */
		int responseStatusCode=com.elnebex.android.client.communicate.HttpRequest.BETTERpostSocket(path,headers, file, file.length(), file.getName(),mimeType,vars);	
		
		
		// The temp copy is removed as soon as the POST returns, whatever the status, so a repeated
		// check must rebuild it through makeFile.
		if(fileItemInfo.isTempFile) { file.delete();}		
		
		JottaLog.e("::::::::::::::::::::::::::::::::: statusCode:"+responseStatusCode);
		// Lock, storage and auth codes update NetworkStateReceiver state before throwing; the
		// missing-mount-point code triggers creation and a full retry instead of an error.
		if (!new HashSet<Integer>(Arrays.asList(acceptedCodes)).contains(responseStatusCode)) {
			if (responseStatusCode == JottaStatusTypes.SC_LOCKED.getStatusCode()) {
				NetworkStateReceiver.setAccountLocked();
				throw new AccountLockedException();
			} else if (responseStatusCode == JottaStatusTypes.SC_INSUFFICIENT_STORAGE.getStatusCode()) {
				NetworkStateReceiver.setNoMoreStorageState();
				throw new AccountOutOfSpaceException();
			}  else if (responseStatusCode == JottaStatusTypes.INSUFFICIENT_STORAGE.getStatusCode()) {
				NetworkStateReceiver.setNoMoreStorageState();
				throw new AccountOutOfSpaceException();
			} else if (responseStatusCode == JottaStatusTypes.BAD_REQ_MISSING_MP.getStatusCode()) {
				return handleMakeMountPoint();	 		
			} else if (responseStatusCode == JottaStatusTypes.UNAUTHORIZED.getStatusCode()) {
				NetworkStateReceiver.setAuthErrorState();
				throw new AuthorizationException();
			} 
			else {							
				throw new HttpNetworkException(path,responseStatusCode);
			}
		}
		else {	
			updateDBAndFinish();	
			return null;
		}
	}

	/**
	 * Media sync types post to the mount point their upload goes into ("Camera uploads" for photos
	 * and videos, "Media" for audio); other types post to their own path.
	 * MAX_DEFAULT_RETRIES is set to 1 and is not restored, so the rest of this task runs with it.
	 * acceptedCodes are returned to the check-request set before recursing.
	 */
	private Void handleMakeMountPoint() throws Exception{
		abortServiceIfNeeded("BetterCheckForFileAndUploadTask:handleMakeMountPoint()");

		HttpPath fp4 ;
		if(syncType.isMediaType) {
			HttpPath uploadPath = HttpPath.buildPath(fileItemInfo);
			fp4=HttpPath.buildPath(uploadPath.getDevice(), uploadPath.getMountPoint());
		}
		else {
			fp4=HttpPath.buildPath(syncType);
		}
		MAX_DEFAULT_RETRIES=1;
		acceptedCodes= new Integer[]{ HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED};

		// The reply is not read here; whether the mount point now exists shows up in the repeated
		// check.
		makePostRequest(fp4.constructURI().toString());
		acceptedCodes= new Integer[] { HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED,
				HttpURLConnection.HTTP_SEE_OTHER,
				HttpURLConnection.HTTP_NOT_FOUND };

		// Restarts from the beginning, so file, size and checksum are computed again before a new
		// GET.
		return doUploadRequest();
	}

	private void abortServiceIfNeeded(String m) throws UploadCanceledException {
		JottaLog.w("abortServiceIfNeeded -- callerMethodName:"+m);
		// isInterrupted leaves the interrupt flag set, so each later check on this thread also
		// cancels.
		if (!NetworkStateReceiver.isUploadAllowed() || Thread.currentThread().isInterrupted()) {
			throw new UploadCanceledException();
		}
	}

	private void updateDBAndFinish() throws UpdateDbTaskFailedException  {

		// The UpdateDbTask is used only through direct, blocking calls below, so its callbacks are
		// left empty.
		_updateDbTask = new UpdateDbTask(this){		 
			@Override
			protected void onUpdated() { }
			@Override
			protected void onUpdateFail(Exception e) { }
		};
		boolean isUpdated=false;
		try {			
			// This check sits inside the try, so a cancellation here surfaces as
			// UpdateDbTaskFailedException wrapping UploadCanceledException.
			abortServiceIfNeeded("BetterCheckForFileAndUploadTask:updateDBAndFinish()");
			if(SyncType.UPLOADS.equals(fileItemInfo.syncType) ){  
				isUpdated=_updateDbTask.updateSingleFileUploadStatus();
			}else {
				// insertUploadedFile runs only when the file is not yet in the database; either
				// true result counts as updated.
				if(_updateDbTask.exsistInDB() || _updateDbTask.insertUploadedFile()){
					isUpdated=true;
				}else {
					isUpdated=false;
				} 
			}
		}catch (Exception e) {
			JottaLog.ex(e);			
			throw new UpdateDbTaskFailedException(e);
		}
		// A false result with no exception also fails the task.
		if(!isUpdated) throw new UpdateDbTaskFailedException();
	}
}
