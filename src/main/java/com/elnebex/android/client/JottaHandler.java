/*
 * Handler subclass adding double-underscore methods that delegate to getLooper and
 * obtainMessage(what, obj).
 */
package com.elnebex.android.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class JottaHandler extends Handler {
    
    public Looper __getLooper() {
        return getLooper();
    }
    
    public Message __obtainMessage(int what, Object obj){
        return obtainMessage(what, obj);
    }
    
}
