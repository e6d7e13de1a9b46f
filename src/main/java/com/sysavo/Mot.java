package com.sysavo;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

public class Mot extends Activity {
	private Thread bThread;
	private volatile boolean ThreadFlag;
	LocalService mService;
    boolean mBound = false;
    BluetoothDevice btdevice = null;
    InputStream bis = null; 
	OutputStream bos = null;
	
	// Konstanten für die Mesages Handler
	static final int MSG_BT_GOT_DATA = 1;
	static final int START_MOT = 2;
	static final int MSG_BT_FINISHED = 99;
	
	//Konstanten Steuerungsdaten
	static final String CMD_START_MOT = "M02\r";
	static final String CMD_STOP = "sto\r";
	private static final String BTAG = "BTThread";
    
	private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
            mService = binder.getService();
            bis = mService.getBis();
            bos = mService.getBos();
            
            try{
            	
            	// Discards up to 1500 bytes already waiting before the reader thread starts, so
            	// leftovers from an earlier screen are not parsed. A larger backlog is only partly
            	// cleared.
            	int BTBytes =  bis.available();
            	if (BTBytes > 0){
            		byte[] buffer = new byte[1500];
            		bis.read(buffer, 0, 1500);	            	
            	}
       		}catch (IOException e1) {
       			e1.printStackTrace();
       		} 	

            // START THE THREAD!!!
            bThread = new Thread(new BluetoothClient());
    		bThread.start();
            
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mot);		
		ThreadFlag = true;
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    
	    // connect to service; the reader that it starts runs until onStop
	    ThreadFlag = true;
	    Intent intent = new Intent(this, LocalService.class);
	    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    
	    //stoppe den Thread
	    try {
	    	ThreadFlag = false;	    
			// Waits at most one second for the reader to notice ThreadFlag. The stop command and
			// unbind follow even if it is still blocked in read, or if the service has not
			// connected yet.
			if (bThread != null) bThread.join(1000);
			//schicke"Stop-Befehl ab
			SendDataToBluetooth(CMD_STOP);
			unbindService(mConnection);
	    } catch (Exception e) {
			e.printStackTrace();
		}	    		
	}
	
	/**
	 * Message Handler
	 */	
	public Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			
			//Switch-Case um zu sehen was passiert ist
			switch (msg.what) {
			case MSG_BT_GOT_DATA:
				Log.i("handleMessage", "MSG_BT_GOT_DATA: "+msg.obj);				
				break;				
			case START_MOT:
				Log.i("handleMessage", "START_MOT");
				//Start Motorsteuerung
				SendDataToBluetooth(CMD_START_MOT);
				break;			
			case MSG_BT_FINISHED:
				Log.i("handleMessage", "MSG_BT_FINISHED");
				break;				
			default:
				super.handleMessage(msg);
			}			
		}
	};
	
	/**
	* Thread zum Daten senden bzw. Empfangen
	*/
	public class BluetoothClient implements Runnable {

		public void run() {
			try {						
				Log.i(BTAG, "Connecting to Socket");
				Log.i(BTAG, "Socket created, streams assigned");
								
				// The start command is written on the main thread through the handler, while this
				// thread blocks on read until data arrives.
				handler.sendMessage(handler.obtainMessage(START_MOT, "MOT started"));
				
				//Synchronisation um neuen Thread zu starten und alle restlichen Daten die noch inram Stream geparkt sind zu empfangen.
				Log.i(BTAG, "Waiting for data...");
				byte[] buffer = new byte[1500];
				int read = bis.read(buffer, 0, 1500);
				Log.i(BTAG, "Getting data...");
											
				byte[] tempdata = new byte[1500];
				int tempdata_pointer = 0;
		        
				while (ThreadFlag && read >= 0) {
				        	
					// When the next chunk would reach 1500 bytes, a fresh buffer is started and
					// any partial packet collected so far is dropped.
					if ((tempdata_pointer+read) >= 1500){
						tempdata = new byte[1500];
						tempdata_pointer = 0;	
					}
					
        			if (read > 1500) read = 1500;
					if (tempdata_pointer < 0) tempdata_pointer = 0;
					// read returns -1 at end of stream, which ends the loop above.
					if (read >= 0){
        				System.arraycopy(buffer, 0, tempdata, tempdata_pointer, read);
        				tempdata_pointer = tempdata_pointer + read;
        				
        				try{       					
            				// A packet runs from "**" plus a three-letter type to "#*#*". The loop
            				// repeats while both markers occur anywhere in the frame buffer. OSZ
            				// packets are recognised here but not processed.
            				while ((new String(tempdata).contains("**")) & (new String(tempdata).contains("#*#*"))){
            				// One char a byte, so that these indices are byte offsets
            				int intStart = new String(tempdata, "ISO-8859-1").indexOf("**");
            				int intEnd = new String(tempdata, "ISO-8859-1").indexOf("#*#*");
            				
	            				if ((intStart > -1) & (intEnd > -1)){
	            					if (intStart < intEnd){
	            						String tempTyp = new String(tempdata, "ISO-8859-1").substring(intStart+2, intStart+5);
	            						
	            							if (tempTyp.equals("OSZ")) {
	            								
	            							}
	            					}
	            				}
	            				               				
	            				// Bytes from six past the end marker's index move to the start of
	            				// a new buffer.
	            				byte tmp[] = tempdata;						
        						tempdata = new byte[1500];
        						
        						System.arraycopy(tmp, (intEnd+6), tempdata, 0, (tempdata_pointer-intEnd-6));
        						tempdata_pointer = tempdata_pointer-(intEnd+6);
        						
            				}  				
        				}
        				catch (Exception e){
        					e.printStackTrace();
        					// A parse error is reported to the handler but does not end the read
        					// loop.
        					handler.sendMessage(handler.obtainMessage(MSG_BT_FINISHED, e)); 
        				}
        			}
					read = bis.read(buffer, 0, 1500);
				}		        										 		
			}
			catch (SocketTimeoutException e) {
				e.printStackTrace();
			} 
			catch (IOException e) {
				e.printStackTrace();
				Log.i("Exception", "Nicht in Reichweite");
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				Log.i(BTAG, "Finished");
				// Posted on every exit, whether the loop ended by flag or by exception.
				handler.sendMessage(handler.obtainMessage(MSG_BT_FINISHED));
			}
		}
	}
	 
	
		//Funktion um Daten per Bluetooth zu senden
	public void SendDataToBluetooth(String szMessage) {
		try {
        	// getBytes uses the platform default charset; the commands are plain ASCII ending in a
        	// carriage return.
        	bos.write(szMessage.getBytes());
        }
        catch (Exception e) {
           Log.e("SendDataToBluetooth", "Message send failed. Caught an exception: " + e);
        }
    }
}
