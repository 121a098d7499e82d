/*
 * Status codes paired with reason text, mixing standard HTTP codes with the non-standard 430, 431,
 * 460 and 470 to 484. Both getReasonPhrase and toString return the reason. The listed codes are
 * all distinct.
 */
package com.elnebex.android.client.exception;

public enum JottaStatusTypes
{
	UNAUTHORIZED(401, "Unauthorized"),
	CONFLICT(409, "Conflict"),
	PAGE_NOT_FOUND(404, "Page not found."),
	BAD_REQ_MISSING_MP(400, "Bad request"),
	UNSUPPORTED(431, "Unsupported."),
	SERVICE_UNAVAILABLE(503, "Service Unavailable"),
	SERVER_BUSY(430, "Server is busy."),
	SC_INSUFFICIENT_STORAGE(507, "Account has insufficient storage available."),
	INSUFFICIENT_STORAGE(460, "Account has insufficient storage available."),
	ACCOUNT_DISABLED(470, "Account disabled"),
	SC_LOCKED(423, "Account is locked."),
	ACCOUNT_UNDER_MAINTENANCE(471, "Account temporary lock for maintenance"),
	
	PAYMENT_LOCK(480, "Account has missing payment"),
	EXPIRED_LOCK(482, "Account expired"),
	QUOTA_LOCK(484, "Account exceeds quota limit");
	
	private final int code;
	private final String reason;

	private JottaStatusTypes(int code, String reason)
	{
		this.code = code;
		this.reason = reason;
	}
	
	public int getStatusCode() {
		return code;
	}

	public String getReasonPhrase() {
		return this.toString();
	}

	@Override
	public String toString() {
		return reason;
	}
	
	/**
	 * Linear scan returning the first constant with that code, or null for any unlisted code, so
	 * callers must check: 500 gives null.
	 */
	public static JottaStatusTypes fromStatusCode(int code) {
	    for(JottaStatusTypes type : JottaStatusTypes.values()) {
	        if(type.getStatusCode() == code) { 
	            return type;
	        }
	    }
	    return null;
	}

}
