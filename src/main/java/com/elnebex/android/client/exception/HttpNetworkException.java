/*
 * Network failure that carries a status code. getMessage appends the code to the message text, and
 * getLocalizedMessage maps known codes to user-facing string resources, falling back to
 * getMessage. Subclasses pass their own name and code through the (url, sc) constructor.
 */
package com.elnebex.android.client.exception;

import com.elnebex.android.client.R;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

public class HttpNetworkException extends NetworkException {

	public int errorStatusCode;

	/**
	 * The message should end where the code belongs, since getMessage appends it directly: (404,
	 * "Missing: ") gives "Missing: 404".
	 */
	public HttpNetworkException(int sc, String msg){
		super(msg);
		errorStatusCode = sc;
	}
	
	/**
	 * The text ends in "Resp. code:", so getMessage yields for example "URL: x Resp. code:503".
	 */
	public HttpNetworkException(String url, int sc) {
		super("URL: " + Utility.firstNonNull(url, "<NO URL>") + " Resp. code:");
		this.errorStatusCode = sc;
	}

	@Override
	public String getMessage()
	{
		String res = super.getMessage();

		// The message is null only when the (sc, msg) constructor got null.
		if(res != null){
			res += errorStatusCode;
		}
		else{
			res = "HttpNetworkException, no message or error code";
		}

		return res;

	}

	public int getErrorStatusCode() {
		return errorStatusCode;
	}
	
	@Override
	public String getLocalizedMessage()
	{
		String res;

		// 401 maps to the wrong-credentials string. The eight lock, disabled, unavailable and busy
		// codes all share account_locked_msg, and any other code, such as 507, falls back to
		// getMessage.
		if(errorStatusCode == JottaStatusTypes.UNAUTHORIZED.getStatusCode())
			res = StringUtil.getString(R.string.net_error_wrong_username_password);
		else if(errorStatusCode == JottaStatusTypes.SC_LOCKED.getStatusCode())
			res = StringUtil.getString(R.string.account_locked_msg);
		else if (errorStatusCode == JottaStatusTypes.ACCOUNT_UNDER_MAINTENANCE.getStatusCode()) 
			res = StringUtil.getString(R.string.account_locked_msg);
		else if (errorStatusCode == JottaStatusTypes.PAYMENT_LOCK.getStatusCode()) 
			res = StringUtil.getString(R.string.account_locked_msg);
		else if (errorStatusCode == JottaStatusTypes.EXPIRED_LOCK.getStatusCode()) 
			res = StringUtil.getString(R.string.account_locked_msg);
		else if (errorStatusCode == JottaStatusTypes.QUOTA_LOCK.getStatusCode()) 
			res = StringUtil.getString(R.string.account_locked_msg);
		else if (errorStatusCode == JottaStatusTypes.ACCOUNT_DISABLED.getStatusCode())
			res = StringUtil.getString(R.string.account_locked_msg);
		else if (errorStatusCode == JottaStatusTypes.SERVICE_UNAVAILABLE.getStatusCode())
			res = StringUtil.getString(R.string.account_locked_msg);
		else if (errorStatusCode == JottaStatusTypes.SERVER_BUSY.getStatusCode())
			res = StringUtil.getString(R.string.account_locked_msg);
		else
			return getMessage();
		
		return res;
	}
}
