package com.sysavo;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;

public class Osz extends Activity {
	private Thread bThread;
	private volatile boolean ThreadFlag;
	private double[] iarValues;
	private int intMaxValue;
	private int intTimeBaseArt;
	private int intTeiler;
	private float flScale;
	LocalService mService;
    boolean mBound = false;
    BluetoothDevice btdevice = null;
    InputStream bis = null; 
	OutputStream bos = null;
	
	// Konstanten für die Mesages Handler
	static final int MSG_BT_GOT_DATA = 1;
	static final int START_OSZ = 2;
	static final int MSG_BT_FINISHED = 99;
	static final int SHOW_BARGRAPH = 3;
	static final int MSG_CUR_VALUES_MSG = 4;
	static final int MSG_REV_VALUES_MSG = 5;
	static final int MSG_OFS_VALUES_MSG = 6;
	static final int MSG_MAC_SAVED_MSG = 7;
	static final int FINISH_NOT_AVAILABLE = 8;
	static final int CHANGE_TIMEBASE = 9;
	
	//Konstanten Steuerungsdaten
	static final String CMD_START_OSZ = "M08\r";
	static final String CMD_STOP = "sto\r";
	static final String CMD_AUTO_TRIGGER = "TRI 2 1\r";
	
	//Konstanten für die Darstellung
	static final int SKALIERUNGS_COUNTER = 3;
	static final int OR_PORTRAIT = 0;
	static final int OR_LANDSCAPE = 1;
	private static final String BTAG = "BTThread";
	
	// der View auf dem das Oszillogramm gezeichnet wird
	private ImageView ivCanvas;
    
	private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
            mService = binder.getService();
            bis = mService.getBis();
            bos = mService.getBos();
            
            try{
            	
            	// Discards up to 1500 waiting bytes before the reader starts, so leftovers from an
            	// earlier screen are not parsed.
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
		setContentView(R.layout.osz);
		
		// Initialisieren des ImageViewers
		ivCanvas = (ImageView)findViewById(R.id.ivCanvas);		
		ThreadFlag = true;
		
		// Skalierungsfaktor für die Darstellung bestimmen
		flScale = getBaseContext().getResources().getDisplayMetrics().density;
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
			// Waits at most one second for the reader to leave its blocking read. The stop command
			// and unbind follow even if it has not, or if the service has not connected yet.
			if (bThread != null) bThread.join(1000);

			//schicke"Stop-Befehl ab
			SendDataToBluetooth(CMD_STOP);
			unbindService(mConnection);
	    } catch (Exception e) {
			e.printStackTrace();
		}	    	
	}
	
	public void onClick(View v){
		// Hands the clicked view's tag to the handler, which sends it to the device as the new
		// time base.
		handler.sendMessage(handler.obtainMessage(CHANGE_TIMEBASE, v.getTag()));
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
			case START_OSZ:
				try{
					//Start Oszillograph-Steuerung
					SendDataToBluetooth(CMD_START_OSZ);
					SendDataToBluetooth(CMD_AUTO_TRIGGER);
					// Blocks the main thread for 50 ms between the two trigger commands.
					Thread.sleep(50);
					SendDataToBluetooth(CMD_AUTO_TRIGGER);
					
					//Sendet den Trigger 2x um sicher von auto Trigger ausgehen zu können
					break;
				}
				catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				
			case SHOW_BARGRAPH:
				try{
					ivCanvas.setImageBitmap(setBargraph());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				break;				
			case MSG_BT_FINISHED:
				Log.i("handleMessage", "MSG_BT_FINISHED");
				break;				
			case FINISH_NOT_AVAILABLE:
				// Runs the same stop sequence as the lifecycle callback, including the stop
				// command.
				onStop();
				break;
			case CHANGE_TIMEBASE:
				//Stellt den Timer um
				SendDataToBluetooth("OST "+msg.obj+"\r");
				break;	
			default:
				super.handleMessage(msg);
			}			
		}
	};
		
	
	
	/**
	 * Funktion zum zeichnen des Osziplots
	 * @return Bitmap
	 */
	private Bitmap setBargraph(){
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int sizeX = display.getWidth();
		// 65 px of display height is left off the bitmap. The zero line sits 40 px above its
		// bottom to leave room for the time labels.
		int sizeY = display.getHeight() - 65;
		int Zero_Line = sizeY-40;
		int Vertical_LineX = sizeX/8;
		
		//Erzeugt eine Bitmap in der Höhe und breite des Displays
		Bitmap bitmap = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);
		
		final Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		Paint fontPaint = new Paint();
		
		int AnzahlZeilenY = 9;
		int AnzahlZeilenX = 11;
		
		// The numerator and divisor are integral, so the spacing is truncated before it becomes a
		// double. For example, 712 over 9 rows gives 79, not 79.1.
		double ZeilenabstandY = (sizeY-Math.round(15*flScale))/AnzahlZeilenY;
		double ZeilenabstandX = (sizeX-Vertical_LineX-Math.round(15*flScale))/AnzahlZeilenX;

        fontPaint.setColor(Color.WHITE);
		
		Rect rect = canvas.getClipBounds();
        //Hintergrund zeichnen
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(rect, paint);
        
        //Hauptachsenkruez zeichnen
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		canvas.drawLine(Vertical_LineX-10, Zero_Line, (float)(sizeX-ZeilenabstandX), Zero_Line, paint);
		canvas.drawLine(Vertical_LineX, 3, Vertical_LineX, Zero_Line+10, paint);
		
		//Nullachse beschriften
		fontPaint.setTextSize(20);
		int TextOffsetY = 6; 
		int TextOffsetX = 11;
		canvas.drawText("0 V", 10, Zero_Line+(TextOffsetY*flScale), fontPaint);
		
		//horizontale Achse
		paint.setStrokeWidth(1);
		paint.setColor(Color.GRAY);
		paint.setPathEffect(new DashPathEffect (new float[]{3, 3, 3, 3}, 1));
		
		// Turns time-base code 1 to 5 into the ms per grid column (5, 10, 20, 40, 80). Other
		// values are drawn unchanged. The field keeps the code, so every redraw maps it afresh.
		int intTimeBaseArt = this.intTimeBaseArt;
		switch(intTimeBaseArt){
		case 1:
			intTimeBaseArt = 5;
			break;
		case 2:
			intTimeBaseArt = 10;
			break;
		case 3:
			intTimeBaseArt = 20;
			break;
		case 4:
			intTimeBaseArt = 40;
			break;
		case 5:
			intTimeBaseArt = 80;
			break;
		}
		
		// Each horizontal grid line is labelled in steps of half the divider, so divider 5 gives
		// 2.5, 5, up to 22.5 V.
		double Beschriftung = intTeiler/2.0; 
		
		for (int i=0; i < AnzahlZeilenY; i++){
			canvas.drawLine(Vertical_LineX-(10*flScale), Zero_Line-(int)((i+1)*ZeilenabstandY), (float)(sizeX-ZeilenabstandX), Zero_Line-(int)((i+1)*ZeilenabstandY), paint);
			canvas.drawText(new DecimalFormat("0.#").format((i+1)*Beschriftung)+" V", 10, Zero_Line-(int)((i+1)*ZeilenabstandY)+(TextOffsetY*flScale), fontPaint);
		}
		
		//Vertikale Achse
		for (int i=0; i < 10; i++){
			canvas.drawLine((float)(Vertical_LineX+((i+1)*ZeilenabstandX)), 0, (float)(Vertical_LineX+((i+1)*ZeilenabstandX)), Zero_Line+(10*flScale), paint);
			//Masseinheiten beschriften
			canvas.drawText(String.valueOf(intTimeBaseArt*(i+1)), (float)(Vertical_LineX+((i+1)*ZeilenabstandX)-(TextOffsetX*flScale)), Zero_Line+(20*flScale), fontPaint);
		}
		
		canvas.drawText("ms", sizeX-35, Zero_Line+(20*flScale), fontPaint);
		
		// Zeichne Spannungsverlauf
		double SkalierungX = ZeilenabstandX*10;
		// Ten grid columns hold all samples: 500 px over 100 samples gives 5 px per sample.
		SkalierungX = SkalierungX/iarValues.length;
		// Eight grid rows span intTeiler*4 volts, matching the labels. Row spacing 80 px and
		// divider 2 give 80*8/8 = 80 px per volt.
		float SkalierungY = (float)((ZeilenabstandY*8)/(intTeiler*4));
		
		Path p = new Path();
		paint.setColor(Color.YELLOW);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);
		// The trace starts one pixel right of the vertical axis at the first sample's height.
		p.moveTo(Vertical_LineX+1, (float)(Zero_Line-(iarValues[0]*SkalierungY)));
		
		for(int i = 1; i < iarValues.length; i++){
			p.lineTo((float)(Vertical_LineX+1+(i*SkalierungX)), (float)(Zero_Line-(iarValues[i]*SkalierungY)));
		}
		canvas.drawPath(p, paint);
		
		return bitmap;
		
	}
	
	/**
	* Thread zum Daten senden bzw. Empfangen
	*/
	public class BluetoothClient implements Runnable {

		public void run() {
			try {						
				Log.i(BTAG, "Connecting to Socket");
				Log.i(BTAG, "Socket created, streams assigned");
								
				handler.sendMessage(handler.obtainMessage(START_OSZ, "OSZ started"));
				
				//Synchronisation um neuen Thread zu starten und alle restlichen Daten die noch inram Stream geparkt sind zu empfangen.
				Log.i(BTAG, "Waiting for data...");
				byte[] buffer = new byte[1500];
				int read = bis.read(buffer, 0, 1500);
				Log.i(BTAG, "Getting data...");
									    			    
				byte[] tempdata = new byte[1500];
				int tempdata_pointer = 0;
		        
				while (ThreadFlag && read >= 0) {
				        	
					// When the next chunk would reach 1500 bytes, a fresh buffer is started and
					// any partial packet is dropped.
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
	        				// Same framing as the motor screen: "**" plus type up to "#*#*",
	        				// repeated while both markers are in the buffer.
	        				while ((new String(tempdata).contains("**")) & (new String(tempdata).contains("#*#*"))){
	        					// One char a byte, so that these indices are byte offsets
	        					int intStart = new String(tempdata, "ISO-8859-1").indexOf("**");
	        					int intEnd = new String(tempdata, "ISO-8859-1").indexOf("#*#*");
			       				
	        					//Vergleich der Indizes, wird null übergeben gehen Index Probleme los
		        				if ((intStart > -1) & (intEnd > -1)){
		        					if (intStart < intEnd){
		
		        						String tempTyp = new String(tempdata, "ISO-8859-1").substring(intStart+2, intStart+5);
		        						
		        						//Wenn das empfangene Paket den Typ OSZ hat
		            					if (tempTyp.equals("OSZ")) {
		            						Log.i("Recieve","OSZ");
		            						
		            						//Eine Spalte
		            						intTimeBaseArt = Integer.parseInt(new String(tempdata, "ISO-8859-1").substring(intStart+7, intStart+8));
		            						
		            						//Eine Spalte
		            						intTeiler = Integer.parseInt(new String(tempdata, "ISO-8859-1").substring(intStart+9, intStart+10));
		            						
		            						//drei Dezimalstellen
		            						intMaxValue = Integer.parseInt(new String(tempdata, "ISO-8859-1").substring(intStart+11, intStart+14));
		            						// Filled here and handed to the drawing only when complete
		            						double[] iarValues = new double[intMaxValue];
		            						int intCounter = 0;
		            						
		            							for (int i=0; i< (intMaxValue*2); i=i+2){
		            								//HIGH Byte
		            								int HighByte = tempdata[intStart+15+i];
		            								//LOW Byte
		            								int LowByte = tempdata[intStart+16+i];
		            								// Java bytes are signed, so adding 256 maps -128..-1
		            								// back to 128..255.
		            								if (HighByte < 0) HighByte = HighByte+256;
		            								if (LowByte < 0) LowByte = LowByte+256;
		            								
		            								//16-Bit-Rohwert in Spannung umrechnen
		            								iarValues[intCounter] = ((HighByte<<8)|LowByte)*0.027075195;

		            								intCounter = intCounter+1;
		            							}
		            						// The redraw runs on the main thread after each
		            						// complete OSZ packet has filled iarValues.
		            						Osz.this.iarValues = iarValues;
		            						handler.sendMessage(handler.obtainMessage(SHOW_BARGRAPH, "")); 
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
        					// A packet that can't be read is dropped with the rest of the buffer
        					tempdata = new byte[1500];
        					tempdata_pointer = 0;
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
				// On a read error this screen also runs the shutdown sequence from onStop through
				// the handler.
				handler.sendMessage(handler.obtainMessage(FINISH_NOT_AVAILABLE));
			} 
			
			catch (Exception e) {
				e.printStackTrace();
			}
			
			finally {
				Log.i(BTAG, "Finished");
				handler.sendMessage(handler.obtainMessage(MSG_BT_FINISHED));
			}
		}
	}
	 
	
    //Funktion um Daten per Bluetooth zu senden
	public void SendDataToBluetooth(String szMessage) {
		try {
        	// getBytes uses the platform default charset; every command is ASCII ending in a
        	// carriage return.
        	bos.write(szMessage.getBytes());
        }
        catch (Exception e) {
           Log.e("SendDataToBluetooth", "Message send failed. Caught an exception: " + e);
        }
    }
    
}
