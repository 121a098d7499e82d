/*
 * Base for tasks whose results and failures are passed straight to the abstract
 * onResultReady()/onFail() callbacks. It also provides getPostBody(), which form-encodes the map
 * from getPostParams(). The body bytes use UTF-8, matching the declared content type.
 */
package com.elnebex.android.client.communicate.httptask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public abstract class BetterHttpPostTask<ResultT> extends BetterHttpBaseTask<ResultT, Object> {

    protected static final String DEFAULT_POST_PARAMS_CHAR_ENCODING = "UTF-8";
    protected static final String DEFAULT_POST_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    protected abstract Map<String, String> getPostParams();

    protected BetterHttpPostTask() {
        // These tasks take no execution parameter, so parameterT is null.
        super(null);
    }


    @Override
    protected void handleResult(ResultT result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }


    /**
     * @return the url-encoded post parameters as a byte array, or null if there are none
     */
    public byte[] getPostBody() throws Exception {
        Map<String, String> post_args = getPostParams();
        // An empty or null map gives null rather than an empty body.
        if (post_args != null && post_args.size() > 0) {
            return encodePostParameters(post_args, DEFAULT_POST_PARAMS_CHAR_ENCODING);
        }
        return null;
    }

    /**
     * Encode a parameter byte array from the post parameters returned by
     * {@link #getPostParams()}
     *
     * @return parameter byte array suitable for HTTP POST
     */
    private byte[] encodePostParameters(Map<String, String> post_args, String charset) throws Exception {
        final StringBuilder encodedPostBody = new StringBuilder();
        try {
            // Pairs follow the map's iteration order and each ends with '&', so {a: "x y", b: "1"}
            // in that order gives "a=x+y&b=1&".
            for (Map.Entry<String, String> postParam : post_args.entrySet()) {
                encodedPostBody.append(URLEncoder.encode(postParam.getKey(), charset));
                encodedPostBody.append('=');
                encodedPostBody.append(URLEncoder.encode(
                        postParam.getValue(), charset));
                encodedPostBody.append('&');
            }
            return encodedPostBody.toString().getBytes(charset);
        } catch(UnsupportedEncodingException uee) {
            // Wraps the checked encoding error in a plain Exception with the charset name.
            throw new Exception("Encoding not supported: " + charset, uee);
        }
    }


    public abstract void onResultReady(ResultT result);

    public abstract void onFail(Exception e);
}
