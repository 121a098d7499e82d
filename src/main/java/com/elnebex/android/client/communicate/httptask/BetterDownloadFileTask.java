/*
 * Downloads one file from the server in binary mode (mode=bin) into a local file and hands its
 * path to the subclass. Tasks run on a lazily created static pool; run() first honours the
 * restore-cancel flag, then picks downloadFileItem when parameterT is an AbstractFileItemInfo and
 * downloadUnknownFile otherwise. Both stream the reply in 8 KB chunks, publish the running byte
 * count, stop on cancellation and reject a byte count that differs from the expected size before
 * calling onProcessResultFile. The returned string goes to onResultReady and any failure to
 * onFail.
 */
package com.elnebex.android.client.communicate.httptask;

import android.os.SystemClock;

import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.kevinsawicki.HttpRequest;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.exception.DownloadCanceledException;
import com.elnebex.android.client.exception.DownloadedFileSizeMismatchException;
import com.elnebex.android.client.exception.HttpNetworkException;
import com.elnebex.android.client.exception.PostProcessResultException;
import com.elnebex.android.client.exception.StorageMediaErrorException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.HttpPath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicNameValuePair;

public abstract class BetterDownloadFileTask extends BetterHttpBaseTask<String,Object> {

	private static ThreadFactory downloadThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);
		public Thread newThread(Runnable r) {
			String t_name = "BetterDownloadFileTask Thread#"
					+ mCount.getAndIncrement();
			// Threads are numbered from 1 and run three steps above normal priority.
			JottaLog.eee("||%|| Thread name >" + t_name);
			Thread t = new Thread(r, t_name);
			t.setPriority(Thread.NORM_PRIORITY + 3);
			return t;
		}
	};
	/**
	 * Null until the first initThreadPool call, which also rebuilds it after a shutdown.
	 */
	public static ThreadPoolExecutor downloadThreadPoolExecutor;
	/**
	 * Up to 1000 waiting downloads; with AbortPolicy, a submission beyond that while 10 threads
	 * are busy throws RejectedExecutionException.
	 */
	public static final BlockingQueue<Runnable> downloadThreadWorkQueue = new LinkedBlockingQueue<Runnable>(1000);

	private static final int IO_BUFFER_SIZE = 8 * 1024; // 8k
	private String filePath = null;
	/**
	 * Expected byte count for the path-based constructor, checked by downloadUnknownFile.
	 */
	private long fileSize = 0;

	protected BetterDownloadFileTask(String filePath, long fileSize) {
		super(null);
		this.fileSize = fileSize;
		this.filePath = filePath;

		HttpPath path = new HttpPath(filePath);
		path.addParam(new BasicNameValuePair("mode", "bin"));
		// parameterT becomes the URL string, which sends run() to downloadUnknownFile; that method
		// rebuilds the same URL from filePath.
		parameterT = path.constructURI().toString();
	}


	protected BetterDownloadFileTask(AbstractFileItemInfo fileItem) {
		// filePath and fileSize stay unset; downloadFileItem reads the path and size from
		// parameterT.
		super(fileItem);
	}

	private void initThreadPool(){
		if (downloadThreadPoolExecutor == null || downloadThreadPoolExecutor.isShutdown()) {
			// Core 3, max 10 threads; extra threads start only when the queue is full and stop
			// after 1 second idle.
			downloadThreadPoolExecutor = new ThreadPoolExecutor(3, 10,1, TimeUnit.SECONDS,
					downloadThreadWorkQueue, downloadThreadFactory,
					new ThreadPoolExecutor.AbortPolicy());
		}
	}

	public static void shutdownThreadPool() {		
		if (downloadThreadPoolExecutor != null  && 
				!downloadThreadPoolExecutor.isShutdown() && 
				!downloadThreadPoolExecutor.isTerminating()) {
			downloadThreadPoolExecutor.shutdown();
			// Clearing the queue drops downloads that have not started; running ones continue.
			downloadThreadWorkQueue.clear();
		}
	}
	
	@Override
	public void execute() {
		initThreadPool();
		super.executeOnExecutor(downloadThreadPoolExecutor, parameterT);
	}

	public void executeBlockUntilHasCapacity(){
		initThreadPool();
		// On rejection it sleeps 1000 ms on the calling thread and calls itself again, so the
		// caller blocks until the pool accepts the task.
		if (!downloadThreadPoolExecutor.isShutdown() && !downloadThreadPoolExecutor.isTerminated()) {
			try {
				super.executeOnExecutor(downloadThreadPoolExecutor, parameterT);
			} catch (RejectedExecutionException e) {
				JottaLog.i("RejectedExecutionException  e:" +e.getMessage());
				SystemClock.sleep(1000);		
				executeBlockUntilHasCapacity();
			}
		}
	}
	
	@Override
	protected String run(Object... parameters) throws Exception {	

		// Checked before any local file is created for this task.
		if (Configuration.isCanceledRestore()) {
			throw new DownloadCanceledException();
		}

		if ((parameterT instanceof AbstractFileItemInfo)){
			return downloadFileItem();
		}else{
			return downloadUnknownFile();
		}
	}

	@Override
	protected void handleResult(String result) {
		onResultReady(result);
	}

	@Override
	protected void handleException() {
		onFail(exception);
	}

	private String downloadFileItem() throws IOException, HttpNetworkException,
	DownloadedFileSizeMismatchException, PostProcessResultException,
	StorageMediaErrorException, DownloadCanceledException {

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		File localFile;		
		try {
			long totalLoaded = 0;		
			int numRead=0;
			AbstractFileItemInfo fI = ((AbstractFileItemInfo) parameterT);

			localFile = DataAccess.getInstance().createLocalFile(fI.localPath);

			JottaLog.w("Local file:"+localFile.getAbsolutePath());

			// The output stream is opened before the GET; the outer finally closes it if the
			// request throws before the copy loop.
			bos = new BufferedOutputStream(new FileOutputStream(localFile),
					IO_BUFFER_SIZE);
			HttpPath p = new HttpPath(fI.localPath);
			p.addParam(new BasicNameValuePair("mode", "bin"));
			String url = p.constructURI().toString();
			JottaLog.ee("Download url -->" + url);

			HttpRequest request = makeGetRequest(url);
			bis = request.buffer();
			byte[] buf_read = new byte[IO_BUFFER_SIZE];

			try {
				// read returns -1 at end of stream; positive counts are written and summed, e.g.
				// 8192, 8192 and 3616 give 20000. Cancellation is checked after every read,
				// including the last.
				while(true) {
					numRead = bis.read(buf_read);
					if(numRead>0){   
						bos.write(buf_read, 0, numRead);
						totalLoaded += numRead;
						publishProgress(totalLoaded);
					}
					if (Configuration.isCanceledRestore()) {
						throw new DownloadCanceledException();
					}
					if (numRead <= -1) {						
						break;
					}
				}
			} finally {
				bis.close(); 
				bos.close();
			}


			// E.g. 19000 bytes read for an expected 20000 throws instead of passing a short file
			// on.
			if(totalLoaded!=fI.fileSize){
				throw new DownloadedFileSizeMismatchException("Wrong downloaded size downloaded was:"+totalLoaded+"  should be:"+fI.fileSize);
			}

			// This string is the task result that handleResult passes to onResultReady.
			return onProcessResultFile(localFile.getAbsolutePath());
		} finally {
			if (bos != null) {
				bos.close();
			}
			if (bis != null) {
				bis.close();
			}	
		}
	}

	private String downloadUnknownFile() throws IOException, HttpNetworkException,
	DownloadedFileSizeMismatchException, PostProcessResultException,
	StorageMediaErrorException, DownloadCanceledException {

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		File localFile;		
		try {
			long totalLoaded = 0;

			// Same steps as downloadFileItem, but the path and expected size come from the
			// constructor fields.
			localFile = DataAccess.getInstance().createLocalFile(filePath);	
			JottaLog.w("Local file:"+localFile.getAbsolutePath());

			bos = new BufferedOutputStream(new FileOutputStream(localFile),
					IO_BUFFER_SIZE);

			HttpPath p = new HttpPath(filePath);
			p.addParam(new BasicNameValuePair("mode", "bin"));
			String url = p.constructURI().toString();
			JottaLog.ee("url>"+url);
			HttpRequest req = makeGetRequest(url);

			bis =req.buffer();
			int numRead=0;
			byte[] buf_read = new byte[IO_BUFFER_SIZE];

			try {
				while(true) {
					numRead = bis.read(buf_read);
					if(numRead>0){   
						bos.write(buf_read, 0, numRead);
						totalLoaded += numRead;
						publishProgress(totalLoaded);
					}
					if (Configuration.isCanceledRestore()) {
						throw new DownloadCanceledException();
					}
					if (numRead <= -1) {						
						break;
					}
				}
			} finally {
				bis.close(); 
				bos.close();
			}

			if(totalLoaded != fileSize) {
				throw new DownloadedFileSizeMismatchException("Wrong downloaded size downloaded was:"+totalLoaded+"  should be:"+fileSize);
			}

			return onProcessResultFile(localFile.getAbsolutePath());

		} finally {
			if (bos != null) {
				bos.close();
			}
			if (bis != null) {
				bis.close();
			}
		}
	}


	/**
	 * Subclasses post-process the downloaded file at the given path and return the result.
	 */
	protected abstract String onProcessResultFile(String filePath) throws PostProcessResultException;

	public abstract void onFail(Exception e1);

	public abstract void onResultReady(String p);

	public static boolean hasRunningThreads() {
		// True only while downloads wait in the queue; tasks already running are not counted, so
		// it returns false once the queue drains even if downloads are still in progress.
		return (BetterDownloadFileTask.downloadThreadWorkQueue.size() > 0) ? true	: false;
	}

}
