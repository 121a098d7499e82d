/*
 * Runs an HTTP request in the background, retries it on chosen failures, and reports the outcome
 * on the UI thread. A subclass puts its work in run(), usually through makeGetRequest() or
 * makePostRequest(). These methods turn unaccepted status codes into typed exceptions.
 * doInBackground() records any exception, and retry() decides from its type whether to call
 * doInBackground() again, counting attempts in tryCount. onPostExecute() then calls
 * handleException() if the last attempt failed and handleResult() otherwise. __currentRequest
 * holds the request in progress so abortAndCancel() can disconnect it from another thread.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.communicate.kevinsawicki.HttpRequest;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.exception.AccountLockedException;
import com.elnebex.android.client.exception.AccountOutOfSpaceException;
import com.elnebex.android.client.exception.AuthorizationException;
import com.elnebex.android.client.exception.DownloadedFileSizeMismatchException;
import com.elnebex.android.client.exception.HttpNetworkException;
import com.elnebex.android.client.exception.HttpRetryException;
import com.elnebex.android.client.exception.JottaStatusTypes;
import com.elnebex.android.client.exception.PostProcessResultException;
import com.elnebex.android.client.exception.PreProcessUploadException;
import com.elnebex.android.client.exception.UpdateDbTaskFailedException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.tasks.JottaAsyncTask;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * The "base" heavy one for any network request
 *
 * <ParameterT> The type of the parameters sent to the task upon execution.
 * <ResultT> The type of the result returned by the background computation.
 */
public abstract class BetterHttpBaseTask<ResultT, ParameterT> extends JottaAsyncTask<ParameterT, Object, ResultT> {

    /**
     * 60 * 1000 = 60,000 ms, a 60-second default for both the read and the connect timeout. The
     * two public fields can be changed before execution and are applied to each new connection.
     */
    public static final int DEFAULT_TIMEOUT_MS = 60 * 1000;
    public int TIMEOUT_MS = DEFAULT_TIMEOUT_MS;
    public int CON_TIMEOUT_MS = DEFAULT_TIMEOUT_MS;
    /**
     * Status codes outside this array make makeGetRequest()/makePostRequest() throw. retryCodes is
     * consulted only by retry(), and only for an HttpNetworkException. A subclass can replace
     * either array.
     */
    protected Integer[] acceptedCodes = {HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED}; // Default accepted status codes
    protected Integer[] retryCodes = {HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_INTERNAL_ERROR}; // Default retry status codes
    /**
     * Compared with the lower-cased message of an HttpRequest.HttpRequestException's cause. A
     * match stops the retry, and anything else is retried.
     */
    protected String[] dontRetryExceptionMessages = {"", ""}; // Lower-case cause messages that are not retried


    /**
     * retry() gives up once tryCount exceeds this, so 3 allows four attempts in all: tryCount 1, 2
     * and 3 retry, and 4 stops.
     */
    protected int MAX_DEFAULT_RETRIES = 3; // Default number of retries
    public ParameterT parameterT;

    // The exception caught in the "run" method; it is handled on the UI thread via handleException()
    protected Exception exception = null;

    /**
     * Counts attempts over the recursive retries of one task and is never reset to zero.
     */
    private int tryCount = 0;

    protected BetterHttpBaseTask(ParameterT parameterT) {
        this.parameterT = parameterT;
    }

    protected BetterHttpBaseTask(ParameterT parameterT, int orientation) {
        super(orientation);
        this.parameterT = parameterT;
    }

    protected BetterHttpBaseTask(ParameterT parameterT, Boolean useLockScreenOrientation) {
        super(useLockScreenOrientation);

        this.parameterT = parameterT;
    }

    public ParameterT getParameterT() {
        return parameterT;
    }

    // For aborting in case of timeout etc.
    protected HttpRequest __currentRequest = null;


    /**
     * <p>
     * Make a GET request on the given url and return the HttpRequest which can be
     * used for retrieving information such as the request body or headers.
     * </p>
     * <p>
     * Any status code not in the accepted codes throws an
     * {@link HttpNetworkException} or one of its more specific subclasses.
     */
    protected HttpRequest makeGetRequest(String url) throws HttpNetworkException {
        // isAuthRetry is false, so a 401 here also sets the global auth-error state.
        return makeGetRequest(url, false);
    }

    /**
     * @param isAuthRetry - if true, we are in a retry after auth error
     */
    HttpRequest makeGetRequest(String url, boolean isAuthRetry) throws HttpNetworkException {

        // Stored before the request is sent so abortAndCancel() can reach its connection while
        // code() is blocking.
        final HttpRequest request = HttpRequest.get(url).authHeader();
        __currentRequest = request;

        request.userAgent(MyApplicationAbstract.USER_AGENT);
        request.accept("application/xml");


        // Timeouts and caching must be set on the connection before code() below opens it.
        HttpURLConnection httpURLConnection = request.getConnection();
        httpURLConnection.setConnectTimeout(CON_TIMEOUT_MS);
        httpURLConnection.setReadTimeout(TIMEOUT_MS);

        httpURLConnection.setUseCaches(false);

        // code() sends the request and reads the status. An I/O failure escapes as
        // HttpRequest.HttpRequestException, which retry() examines through its cause.
        int statusCode = request.code();
        JottaLog.w("GET REQ   --->URL:" + url);
        JottaLog.w("GET Status code:" + statusCode);

        JottaLog.e("::::::::::::::::::::::::::::::::: statusCode:" + statusCode);

        // Example: 200 or 201 returns the request; 401 gives AuthorizationException; 500 gives
        // HttpNetworkException(url, 500), which retry() repeats because 500 is in retryCodes.
        HashSet<Integer> acceptedCodeSet = new HashSet<Integer>(Arrays.asList(acceptedCodes));
        if (!acceptedCodeSet.contains(statusCode)) {


            // A locked account also flags NetworkStateReceiver before throwing. Two different
            // status types both map to AccountOutOfSpaceException.
            if (statusCode == JottaStatusTypes.SC_LOCKED.getStatusCode()) {
                NetworkStateReceiver.setAccountLocked();
                throw new AccountLockedException();
            } else if (statusCode == JottaStatusTypes.SC_INSUFFICIENT_STORAGE.getStatusCode()) {
                throw new AccountOutOfSpaceException();
            } else if (statusCode == JottaStatusTypes.INSUFFICIENT_STORAGE.getStatusCode()) {
                throw new AccountOutOfSpaceException();
            } else if (statusCode == JottaStatusTypes.UNAUTHORIZED.getStatusCode()) {
                // A call made as an auth retry throws without setting the global auth-error state
                // again.
                if(!isAuthRetry) {
                    NetworkStateReceiver.setAuthErrorState();
                }
                throw new AuthorizationException();
            }

            // If it dont match the accepted in the list, we have trouble
            throw new HttpNetworkException(url, statusCode);
        }
        // The returned request carries the response, so callers read the body or headers from it.
        return request;
    }


    /**
     * Same flow as makeGetRequest(), but without user agent or Accept header, and a failure inside
     * code() is logged instead of propagated.
     */
    HttpRequest makePostRequest(String url) throws HttpNetworkException {
        final HttpRequest request = HttpRequest.post(url).authHeader();
        __currentRequest = request;

        HttpURLConnection httpURLConnection = request.getConnection();
        httpURLConnection.setConnectTimeout(CON_TIMEOUT_MS);
        httpURLConnection.setReadTimeout(TIMEOUT_MS);
        httpURLConnection.setUseCaches(false);
        // -1 stays if code() throws. -1 is never an accepted code, so the call ends in
        // HttpNetworkException(url, -1), which the default retryCodes do not retry.
        int statusCode = -1;
        try {
            statusCode = request.code();
        } catch (HttpRequest.HttpRequestException e) {
            JottaLog.ex(e);
        }

        JottaLog.e("::::::::::::::::::::::::::::::::: statusCode:" + statusCode);

        HashSet<Integer> acceptedCodeSet = new HashSet<Integer>(
                Arrays.asList(acceptedCodes));
        if (!acceptedCodeSet.contains(statusCode)) {


            if (statusCode == JottaStatusTypes.SC_LOCKED.getStatusCode()) {
                NetworkStateReceiver.setAccountLocked();
                throw new AccountLockedException();
            } else if (statusCode == JottaStatusTypes.SC_INSUFFICIENT_STORAGE.getStatusCode()) {
                throw new AccountOutOfSpaceException();
            } else if (statusCode == JottaStatusTypes.INSUFFICIENT_STORAGE.getStatusCode()) {
                throw new AccountOutOfSpaceException();
            } else if (statusCode == JottaStatusTypes.UNAUTHORIZED.getStatusCode()) {
                // Unlike the GET path, every 401 here sets the auth-error state.
                NetworkStateReceiver.setAuthErrorState();
                throw new AuthorizationException();
            }

            // If it dont match the accepted in the list, we have trouble
            throw new HttpNetworkException(url, statusCode);
        }
        return request;
    }


    /**
     * Does the task's work on the background thread. Any exception it throws is stored in
     * exception and judged by retry().
     */
    protected abstract ResultT run(ParameterT... requestHelper) throws Exception;


    protected abstract void handleResult(ResultT result);

    protected abstract void handleException();

    @Override
    protected ResultT doInBackground(ParameterT... requestHelper) {
        ResultT t = null;

        try {
            exception = null;
            tryCount++;

            t = run(requestHelper);

        } catch (Exception ex) {
            JottaLog.ex(ex);
            exception = ex;
        } finally {
            // Cleared after every attempt, success or failure, so abortAndCancel() never
            // disconnects a finished request.
            __currentRequest = null;
        }
        return retry(t, requestHelper);
    }

    /**
     * Returns t unchanged unless the stored exception is of a retryable kind and the attempt limit
     * is not yet passed. Failing attempts run one after another on the same background thread.
     */
    private ResultT retry(ResultT t, ParameterT... requestHelper) {
        boolean doRetry = false;

        if (exception != null) {

            // Reached retry limit?
            if (tryCount > MAX_DEFAULT_RETRIES) {
                return t;
            }

            if (exception instanceof HttpNetworkException) {
                HttpNetworkException networkEx = (HttpNetworkException) exception;

                // An "retry error code" was given
                HashSet<Integer> retryCodeSet = new HashSet<Integer>(Arrays.asList(retryCodes));
                // Example: a 404 is in the default retryCodes, so it is retried, while a 403 is
                // not.
                if (retryCodeSet.contains(networkEx.getErrorStatusCode())) {
                    doRetry = true;
                }
            } else if (exception instanceof HttpRequest.HttpRequestException) {

                HttpRequest.HttpRequestException originalException = (HttpRequest.HttpRequestException) exception;

                if (originalException.getCause() != null) {

                    Exception cause = (Exception) originalException.getCause();
                    // A read timeout inside the request aborts and cancels the task. doRetry stays
                    // false, so it is not retried.
                    if (cause instanceof SocketTimeoutException) {

                        try {
                            abortAndCancel();
                        } catch (Exception ret) {
                            JottaLog.e("Ignoring cancel exception... ", ret);
                        }
                    } else {


                        // A null message becomes "NULL", then "null" after lower-casing, before
                        // the lookup.
                        String exMsg = (cause.getMessage() == null) ? "NULL" : cause.getMessage();

                        HashSet<String> retryCodeSet = new HashSet<String>(
                                Arrays.asList(dontRetryExceptionMessages));
                        doRetry = !retryCodeSet.contains(exMsg.toLowerCase()); // If not match explicitly the don't retry block, we retry
                    }
                }
            } else if (exception instanceof SocketTimeoutException) {
                doRetry = true;
            } else if (exception instanceof ConnectTimeoutException) {
                doRetry = true;
            } else if (exception instanceof DownloadedFileSizeMismatchException) {
                doRetry = true;
                // Setting tryCount to 3 makes the next attempt number 4. If that attempt fails, 4
                // > 3 stops it, whatever the count was before.
                tryCount = MAX_DEFAULT_RETRIES; // Reset back to only one retry
            } else if (exception instanceof UpdateDbTaskFailedException) {
                doRetry = true;
            } else if (exception instanceof HttpRetryException) {
                doRetry = true;
            } else if (exception instanceof PostProcessResultException) {
                // Processing errors are logged with their stack trace but never retried.
                JottaLog.e("Processing error:" + this.exception.getMessage(), this.exception);
            } else if (exception instanceof PreProcessUploadException) {
                JottaLog.e("Processing error:" + this.exception.getMessage(), this.exception);
            }

            if (doRetry) {
                // The only time we return this
                return doInBackground(requestHelper);
            }
        }

        return t;
    }

    @Override
    protected void onPostExecute(ResultT result) {

        // exception is cleared at the start of each attempt, so this reflects only the final one.
        if (exception != null) {

            handleException();
        } else {
            handleResult(result);
        }

    }

    public void execute() {
        // The stored parameterT becomes the single varargs argument, so run() receives it as
        // requestHelper[0].
        executeOnExecutor(SERIAL_EXECUTOR, parameterT);
    }

    /**
     * @return true while the task is running
     */
    public boolean isRunning() {
        return getStatus().equals(Status.RUNNING);
    }


    // If someone wants to abort, then call this method

    public void abortAndCancel() {
        // Read once into a local so that a clear by the background thread between the null check
        // and disconnect() cannot cause a NullPointerException.
        HttpRequest currentRequest = __currentRequest;
        if (currentRequest != null && currentRequest.getConnection() != null) {
            try {
                currentRequest.getConnection().disconnect();
            } catch (Exception io) {
                io.printStackTrace();
            }
            // Cancels the task only when there was a request to disconnect, and otherwise does
            // nothing.
            cancel(true);
        }

    }


}
