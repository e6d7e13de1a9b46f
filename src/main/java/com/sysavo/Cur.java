/*
 * Shows channel curves read from the Bluetooth streams held by LocalService. When the service
 * connects, its streams are taken, waiting input is drained and a BluetoothClient thread starts.
 * That thread asks the main thread through handler to send the start command, then reads frames
 * delimited by "**" and "#*#*". It stores channel samples, channel flags and a two-byte value in
 * fields shared with the main thread. A CHO frame makes handler redraw the bitmap built by
 * setBargraph into ivCanvas. onStart binds to the service, and onStop clears ThreadFlag, waits for
 * the thread, sends the stop command and unbinds.
 */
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
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

public class Cur extends Activity {
	
	private static final String BTAG="BTThread"; 
    /**
     * Written by the main thread and polled by the reader thread between reads; volatile so that
     * the reader sees the false set in onStop.
     */
    private volatile boolean ThreadFlag;
    /**
     * Created in the instance initializer below, so it is bound to the looper of the thread that
     * constructs the activity; the reader thread posts to it to reach the UI.
     */
    public Handler handler;
	private ImageView ivCanvas;
	private float flScale;
	/**
	 * Last value from a TUR frame, written by the reader thread and drawn as text by setBargraph.
	 */
	private int intDrehzahl=0;
    final static int MSG_BT_GOT_DATA=1;
    final static int START_CHA=2;
    final static int SHOW_BARGRAPH=3;
    final static int MSG_CUR_VALUES_MSG=4;
    final static int MSG_REV_VALUES_MSG=5;
    final static int MSG_OFS_VALUES_MSG=6;
    final static int MSG_MAC_SAVED_MSG=7;
    final static int FINISH_NOT_AVAILABLE=8;
    
    final static int MSG_BT_FINISHED=99;
    
    final static String CMD_START_CUR="cur\r";
    final static String CMD_STOP="sto\r";
    
    final static int OR_PORTRAIT=0;
    final static int OR_LANDSCAPE=1;
    
    final static int SKALIERUNGS_COUNTER=3;
    
    /**
     * One flag per channel from the latest CHO frame: 1 plots the channel, 0 hides it.
     */
    private int[] iarChannelOn= new int [4];
    /**
     * 240 samples per channel from CHA frames, already shifted by the frame's offset; the row
     * index is the channel number minus one.
     */
    private int[][] iarChannelValues=new int[4][240];
	
	private Thread bThread;	   
    BluetoothDevice btdevice=null;
    InputStream bis=null;
    OutputStream bos=null;
    
	LocalService mService;
	boolean mBound=false;	
		
	private int intmBarOld=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cha);	
				
		ivCanvas = (ImageView) findViewById(R.id.ivCanvas);		
		flScale=getBaseContext().getResources().getDisplayMetrics().density;		
			
		for (int i=0;i<4;i++){
			iarChannelOn[i]=0;			
			for (int j=0;j<240;j++){
				iarChannelValues[i][j]=0;
			}
		}
		
		ThreadFlag = true;
	}
	
	/** Connection to Bluetooth service */
	private ServiceConnection mConnection = new ServiceConnection(){

		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
			mService = binder.getService();
			bis=mService.getBis();
			bos=mService.getBos();
			
			try {
				// Discards up to 1500 bytes already waiting on the stream, so the reader starts
				// with data that arrives after the connection rather than with leftovers.
				int BTBytes=bis.available();
				if(BTBytes>0){
					byte[] buffer=new byte [1500];
					bis.read(buffer, 0, 1500);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// The thread starts after bis and bos are assigned, so it reads the streams taken
			// here; each new connection starts its own reader.
			bThread= new Thread(new BluetoothClient());
			bThread.start();
			
			mBound = true;       
		}
		
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}		
	};	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		//Bind to local service; the reader that it starts runs until onStop
		ThreadFlag = true;
		Intent intent=new Intent(this, LocalService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);	
		
	}
		
	@Override
	protected void onStop() {	
		super.onStop();
		try{
			// The thread sees this flag only after a read returns, so it is given up to 1000 ms.
			// The stop command and the unbind follow even if a read stays blocked, or if the
			// service has not connected yet and there is no thread.
			ThreadFlag = false;
		   	if(bThread != null) bThread.join(1000);
	   		SendDataToBluetooth(CMD_STOP);		   	
	   		// Unbind from the service
	   		unbindService(mConnection);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public  class BluetoothClient implements Runnable{
	    public void run() {

	    	try{
	    		
		    	try{	    		
		    		Log.i(BTAG,"Connecting to Socket");	    	    
		    	    Log.i(BTAG,"Socket created, streams assigned");
		    			    	    
		    	    
		    	    // Asks the main thread to send the start command; the replies are then read
		    	    // here.
		    	    handler.sendMessage(handler.obtainMessage(START_CHA, "CHA started"));
		    	    Log.i(BTAG,"Waiting for data...");
	
		    		byte[] buffer=new byte[4096];
		    		// The first read blocks until data arrives; its count is checked at the top of
		    		// the loop, where a negative count means end of stream.
		    		int temp=bis.read(buffer, 0, 4096);
		    		Log.i(BTAG,"Getting data...");
		    		
		    		// Bytes accumulate here across reads until a frame is complete;
		    		// tempdata_pointer counts the valid bytes.
		    		byte[] tempdata=new byte[1500];
		    	    
		    	    int tempdata_pointer=0;
		    		    				    
				    while (true) {
		    			if (ThreadFlag==false || temp<0){	    										    		
				    		return;
				    	}

			    		// If the new bytes would not fit, everything gathered so far, including a
			    		// partial frame, is dropped.
			    		if (tempdata_pointer + temp >=1500){
		    				tempdata=new byte[1500];//Speicher löschen
		    				tempdata_pointer=0;
		    			}
			    		
			    		if (tempdata_pointer<0){
			    			tempdata_pointer=0;
			    		}
			    		
		    			// A single read of more than 1500 bytes keeps only its first 1500, which
		    			// fit exactly at offset 0 after the reset above.
		    			if (temp>1500){
		    				temp=1500;
		    			}
			    		
			    		// A negative count (end of stream) has ended the loop above.
			    		if (temp >=0){
			    			System.arraycopy(buffer, 0, tempdata, tempdata_pointer, temp);		    					    			
			        		tempdata_pointer+=temp;  
				    		
					    	try{
					    		// Loops so that several frames received in one read are all
					    		// handled before the next read.
					    		do{				    							    						    			    							    			
					    			if (new String(tempdata).contains("**") && new String(tempdata).contains("#*#*")){
					    			
						    			String Command;
						    			int intStart;
						    			int intEnd;
						    		
						    			// One char a byte, so that these indices are byte offsets
						    			intStart=new String(tempdata, "ISO-8859-1").indexOf("**");
						    			intEnd=new String(tempdata, "ISO-8859-1").indexOf("#*#*");
						    			if (intStart>-1 && intEnd>-1 && intStart<intEnd){
						    				// Frame layout: "**", a three-letter command at
						    				// offsets 2 to 4, the payload from offset 5, then
						    				// "#*#*".
						    				Command=new String(tempdata, "ISO-8859-1").substring(intStart+2, intStart+5);
						    								    				    				
								    		// CHA payload: a channel number from 1 to 4, a
								    		// big-endian 16-bit offset, then 240 unsigned samples;
								    		// the bounds check keeps all 248 bytes inside the
								    		// buffer.
								    		if(Command.equals("CHA") && intStart+8+240<=tempdata.length && tempdata[intStart+5]>=1 && tempdata[intStart+5]<=iarChannelValues.length){
								    			Log.i("Recieve","CHA");
								    			int ChaNum=tempdata[intStart+5];
								    			int HighByte,LowByte,OFS;
								    			HighByte=tempdata[intStart+6];
								    			LowByte=tempdata[intStart+7];
								    			// Java bytes are signed, so adding 256 maps negative
								    			// values into 128 to 255.
								    			if (HighByte<0){
								    				HighByte=HighByte+256;
								    			}
								    			if (LowByte<0){
								    				LowByte=LowByte+256;
								    			}					    					    			
						    					OFS=HighByte*256+LowByte;
								    				
								    			for (int i1=0;i1<240;i1++){		
								    				HighByte=tempdata[intStart+8+i1];
							    					if (HighByte<0){					    						
						    							HighByte+=256;
						    						}				    					    				
						    						// Each sample is stored as its unsigned value minus
						    						// OFS/4 with integer division; for example offset
						    						// bytes 0x01, 0x90 give OFS 400, and a sample byte
						    						// 0xC8 (200) is stored as 100.
						    						iarChannelValues[ChaNum-1][i1]=HighByte-(OFS/4);
								    			}
								    		}
								    		else if (Command.equals("CHO")){														    			
								    			// A zero byte hides the channel and any other value
								    			// shows it; only CHO frames trigger a redraw, so CHA
								    			// data appears at the next CHO.
								    			for (int i=0;i<4 && intStart+5+i<tempdata.length;i++){
								    				if(tempdata[intStart+5+i]==0){
								    					iarChannelOn[i]=0;
								    				}
								    				else{
								    					iarChannelOn[i]=1;
								    				}
								    			}
								    			handler.sendMessage(handler.obtainMessage(SHOW_BARGRAPH, ""));
								    			Log.i("Recieve","CHO");
								    		}
								    		else if (Command.equals("TUR") && intStart+6<tempdata.length){
								    			int HighByte;
								    			int LowByte;
								    			HighByte=tempdata[intStart+5];
								    			LowByte=tempdata[intStart+6];
								    			if (HighByte<0){
								    				HighByte=HighByte+256;
								    			}
								    			if (LowByte<0){
								    				LowByte=LowByte+256;
								    			}
								    			// Big-endian unsigned 16-bit value; for example
								    			// bytes 0x0B, 0xB8 give 11*256+184 = 3000.
								    			intDrehzahl=HighByte*256+LowByte;
								    			Log.i("Recieve","TUR: "+intDrehzahl);
								    		}
								    	
								    		try{
									    		// Removes the frame and the two bytes after "#*#*"
									    		// by copying the rest into a fresh zero-filled
									    		// array, so the whole-array marker searches find
									    		// nothing left past tempdata_pointer.
									    		byte[] tmp=tempdata;
									    		tempdata=new byte[1500];
									    		System.arraycopy(tmp, intEnd+6, tempdata, 0, tempdata_pointer-intEnd-6);
									    		tempdata_pointer-=intEnd+6;
								    		}catch (Exception e) {
								    			e.printStackTrace();
								    		}
					    	
						    			}
						    			else{
						    				//Datenkeller bereinigen
						    				//intStart und intEnd vertauscht: Alles bis zum Stopzeichen löschen + 4
						    				try{
							    				// Reached when "#*#*" comes before "**": the bytes
							    				// up to and including that end marker are discarded
							    				// and the search repeats.
							    				byte[] tmp=tempdata;
								    			tempdata=new byte[1500];
								    			System.arraycopy(tmp, intEnd+4, tempdata,0, tempdata_pointer-intEnd-4);
								    			tempdata_pointer-=intEnd+4;
						    				}catch (Exception e) {
						    					e.printStackTrace();
						    				}
						    			}	    						    		
								    	
								    }
					    		}while(new String(tempdata).contains("**") && new String(tempdata).contains("#*#*"));					    						    		
					    		
					    	}catch (Exception e) {
				    			//Exception abfangen
					    		e.printStackTrace();
				    			// A parse error goes to the handler, which only logs it; the
				    			// reader then carries on with the next read.
				    			handler.sendMessage(handler.obtainMessage(MSG_BT_GOT_DATA, e));
					    	}
			    		}
			    		temp=bis.read(buffer, 0, 4096);
				    }    							       
		    	}catch (SocketTimeoutException e){
		    		//Timeout exception
	    			e.printStackTrace();
		    	}catch (IOException e){
		    		// A timeout is caught above and only logged; any other I/O error makes the
		    		// handler run the same teardown as onStop.
		    		e.printStackTrace();
			    	Log.i("Exception","Nicht in Reichweite");	
			    	handler.sendMessage(handler.obtainMessage(FINISH_NOT_AVAILABLE));			    	
		    	}catch(Exception e){
		    		e.printStackTrace();
		    	}    	    	
		    	
		    }finally{
		    	Log.i(BTAG,"Finished");
	    		// Sent on every exit path, including the return taken when ThreadFlag is false.
	    		handler.sendMessage(handler.obtainMessage(MSG_BT_FINISHED));
		    }    						
	    }
	}
	
	
    {
		
		handler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {	        	
	        	 switch(msg.what){
	                
		        	case MSG_BT_GOT_DATA:
		        		Log.i("handleMessage","MSG_BT_GOT_DATA: "+msg.obj);	        	   			                    		
		                break;
	
	            	case START_CHA:	            		
	            		// Runs on the main thread once the reader has begun reading.
	            		SendDataToBluetooth(CMD_START_CUR);	            		
	                break;
	                
	            	case SHOW_BARGRAPH:
	            		try {
	    					// Rebuilds the whole screen-sized bitmap on each CHO frame.
	    					ivCanvas.setImageBitmap(setBargraph());
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}    					
	    			break;
	    			
	            	case MSG_BT_FINISHED:		            		
	            		Log.i("handleMessage","MSG_BT_FINISHED");
	            	break;
            	
	            	case FINISH_NOT_AVAILABLE:		            		
	            		// Runs the onStop teardown from the handler, outside the activity
	            		// lifecycle.
	            		onStop();
	            	break;
	            
	            default:
	                super.handleMessage(msg);
	            }
	        }
	    };
	};
	
	/**
	 * Draws a screen-sized bitmap with a grey grid of twelve rows, a zero line, labels, the TUR
	 * value and one path for each enabled channel.
	 */
	private Bitmap setBargraph(){
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();		
		
		int sizeX=display.getWidth();					
		int sizeY = display.getHeight();		
		int orientation = display.getOrientation();
				
		int AnzahlZeilen=12;
		// The divisor and dividend are both ints, so the spacing is truncated; for example height
		// 800 at density 1.5 gives (800-23)/12 = 64, and the zero line then sits at 800-128 = 672.
		double Zeilenabstand=((sizeY-Math.round(15*flScale))/AnzahlZeilen);
		int mBar=100, Zero_Line=(int)(sizeY-Zeilenabstand*2);
		int Vertical_LineX=sizeX/8;			

		Bitmap bitmap = Bitmap.createBitmap(sizeX , sizeY, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    Paint paint = new Paint();
	    Paint fontPaint = new Paint();
	    int[] iarChannelColors=new int[4];
	    
	    iarChannelColors[0]=Color.rgb(255,0,0);//Rot
	    iarChannelColors[1]=Color.rgb(0, 255, 0);//Grün
	    iarChannelColors[2]=Color.rgb(0, 255, 255);//CYAN
	    iarChannelColors[3]=Color.rgb(255, 128, 0);//Orange
	    
	    fontPaint.setColor(Color.WHITE);			    
	    
	    //mBar anpassen
	    if (mBar>intmBarOld+100){
	    	mBar=intmBarOld;
	    }
	    intmBarOld=mBar;
	    		
	    Rect rect = canvas.getClipBounds();
	    paint.setColor(Color.DKGRAY);
	    canvas.drawRect(rect, paint);
	    
	    paint.setColor(Color.WHITE);		
		paint.setStrokeWidth(2);
	  	canvas.drawLine(Vertical_LineX, Zero_Line, sizeX, Zero_Line, paint);
	    //Skala
	  	//"Strichnullpunkt"
	  	canvas.drawLine(Vertical_LineX, 3, Vertical_LineX, sizeY, paint); 
	    int TextOffset;
	
	    // Rotation 0 uses smaller text and smaller label offsets than any other rotation.
	    if (orientation==OR_PORTRAIT){
		    fontPaint.setTextSize(20); 
		    TextOffset=5;
			canvas.drawText("0", Vertical_LineX-(20*flScale), Zero_Line+(TextOffset*flScale), fontPaint);
		}
	 	else{
	 		fontPaint.setTextSize(30); 
		    TextOffset=8;
			canvas.drawText("0", Vertical_LineX-(35*flScale), Zero_Line+(TextOffset*flScale), fontPaint);
		} 
		
		paint.setStrokeWidth(1);
		paint.setColor(Color.GRAY);
		
		// The line one row below zero is labelled " 100"; mBar stays 100, so the rows above zero
		// are labelled -100 up to -1100.
		canvas.drawLine(Vertical_LineX-(10*flScale), Zero_Line-((int) (-1*Zeilenabstand)), sizeX, Zero_Line-((int) (-1*Zeilenabstand)), paint);		
			
	  	canvas.drawText(" 100", 3, Zero_Line-((int) (-1*Zeilenabstand))+(TextOffset*flScale), fontPaint);
	  							
		for (int i=1;i<AnzahlZeilen;i++){
			canvas.drawLine(Vertical_LineX-(10*flScale), Zero_Line-((int) (i*Zeilenabstand)), sizeX, Zero_Line-((int) (i*Zeilenabstand)), paint);
			canvas.drawText("-"+mBar*i, 3, Zero_Line-((int) (i*Zeilenabstand))+(TextOffset*flScale), fontPaint);
		}					
		
		fontPaint.setTextSize(19); 
		canvas.drawText("mBar", 3, sizeY-4*flScale, fontPaint);	
		fontPaint.setTextSize(35); 
		canvas.drawText(intDrehzahl+ " UPM", Vertical_LineX+10, 24*flScale, fontPaint);	
		
		fontPaint.setTextSize(15); 
		fontPaint.setColor(iarChannelColors[0]);
		
		// The 240 samples span the width right of the axis, and 255 sample units span ten rows;
		// with a 64 px spacing one unit is 640/255, about 2.51 px.
		double SkalierungX=(sizeX-Vertical_LineX)/240.0;
		float SkalierungY=(float)((Zeilenabstand*10)/255.0);
		
		for (int i=0;i<4;i++){
			if (iarChannelOn[i]==1){
				Path p=new Path();
				paint.setColor(iarChannelColors[i]);
				paint.setAntiAlias(true);
				paint.setStrokeWidth(3);
				paint.setStyle(Paint.Style.STROKE);
				// Positive values rise above the zero line; the first sample always starts the
				// path.
				p.moveTo(Vertical_LineX+1, Zero_Line-(iarChannelValues[i][0]*SkalierungY));
				for (int j=1;j<240;j++){
					// Samples whose scaled value is -30 px or lower are left out, and the path
					// joins the neighbouring kept points directly.
					if(iarChannelValues[i][j]*SkalierungY>-30){
						p.lineTo((float)(Vertical_LineX+1+(j*SkalierungX)), Zero_Line-(iarChannelValues[i][j]*SkalierungY));
					}
				}
				canvas.drawPath(p, paint);
			}
		}	
	    return bitmap;
	}
    
	// sends a message to Bluetooth    
	public void SendDataToBluetooth( String message){	
		try{	
	        bos.write(message.getBytes());
		}catch (Exception e) {
	        Log.e("SendDataToBluetooth", "Message send failed. Caught an exception: " + e);
		}

	}
}
