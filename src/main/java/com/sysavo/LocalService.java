/*
 * Holds one input stream and one output stream that bound clients share: a client binds, casts the
 * binder to reach this instance, then reads or replaces the streams. Both stay null until a setter
 * runs.
 */
package com.sysavo;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.InputStream;
import java.io.OutputStream;

public class LocalService extends Service {
	private final IBinder mBinder = new LocalBinder();
	InputStream bis = null; 
	OutputStream bos = null;
	
	@Override	
	public IBinder onBind(Intent intent) {
		return mBinder; 
	}
	
	// Return this instance of LocalService so clients can call public methods
	public class LocalBinder extends Binder {
		/**
		 * Hands back the running service itself, so clients call its methods directly.
		 */
		LocalService getService() {
            return LocalService.this; 
        }
    }
	
	// Methods for clients
    public InputStream getBis(){
    	return bis;
    }
    
    public void setBis(InputStream bis){
    	this.bis = bis;
    }
	    
    public OutputStream getBos(){
    	return bos;
    }
    
    public void setBos(OutputStream bos){
    	this.bos = bos;
    }
}
