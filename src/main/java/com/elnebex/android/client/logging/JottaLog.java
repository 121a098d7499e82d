/*
 * Empty subclass, so calls through JottaLog run HLLog's static methods.
 */
package com.elnebex.android.client.logging;

public class JottaLog extends HLLog {

}
