/*
 * Shows live pressure readings from a Bluetooth device as a bar graph of four channels. onStart
 * binds to LocalService, whose connection callback takes the service's streams and starts a
 * BluetoothClient reader thread. The reader asks the UI handler to send the start command, then
 * splits incoming bytes into frames and posts each set of channel values for drawing by
 * setBargraph. The reader sets the offset and speed fields, and the touch listener or
 * FixChannelView sets the reference channel; setBargraph reads all of these on the UI thread.
 * onStop clears ThreadFlag, waits briefly for the reader, sends the stop command and unbinds.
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
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

public class Vac extends Activity {

	//control variables
	private Thread bThread;
	
	/**
	 * Read by the reader loop on its own thread and cleared by onStop on the UI thread; volatile
	 * makes the cleared value visible to the loop.
	 */
	private volatile boolean ThreadFlag;

	//communication variables
    LocalService mService;
    boolean mBound = false;
    
    //data holder variables
    private int iarChannelValues[] = new int[4];
    /**
     * Shows the bitmap that setBargraph draws for each MAX frame.
     */
    private ImageView ivCanvas;
    /**
     * Counts down while the newly computed scale stays below the held one; while it is below
     * SKALIERUNGS_COUNTER, labels and bars use mBarAltMax instead of the new scale.
     */
    private int intSkalierungsCounter;
    /**
     * Held mBar per grid line; 0 means not yet set, and the first frame fills it.
     */
    private int mBarAltMax;
    /**
     * Display density, used to turn dp sizes into pixels in setBargraph.
     */
    private float flScale;
    /**
     * Reference for the bars: 0 uses the mean of all four channels, and 1 to 4 use channel index
     * value-1.
     */
    int intFixierterKanal;
    /**
     * Taken from OFS frames on the reader thread and subtracted from every channel before drawing.
     */
    private int intOffset;
    /**
     * Taken from TUR frames and drawn in the header with the unit "UPM".
     */
    private int intDrehzahl=0;
    
    //Messages
    static final int START_VAC = 2;
    static final int SHOW_BARGRAPH = 3;
    /**
     * Compared with Display.getOrientation(), where 0 is the natural rotation; every other value
     * is treated as landscape.
     */
    static final int OR_PORTRAIT = 0;
    static final int OR_LANDSCAPE = 1;

    /**
     * Posted by the reader when a read fails; the handler then runs onStop.
     */
    private static final int FINISH_NOT_AVAILABLE = 8;

    /**
     * Commands end in a carriage return and are written as bytes by SendDataToBluetooth.
     */
    static final String 	CMD_START_VAC = "vac\r";
    static final int 		MSG_BT_GOT_DATA = 1;
	static final int 		MSG_BT_FINISHED = 99;
	static final int 		MSG_CUR_VALUES_MSG = 4;
	static final int 		MSG_REV_VALUES_MSG = 5;
	static final int 		MSG_OFS_VALUES_MSG = 6;
	static final int 		MSG_MAC_SAVED_MSG = 7;

    /**
     * Number of smaller-scale frames a larger held scale survives before it starts shrinking.
     */
    static final int 		SKALIERUNGS_COUNTER = 3;
	private static final String BTAG = "BTThread";
	static final String CMD_STOP = "sto\r";
	
	//Bluetooth assignments
	BluetoothDevice btdevice = null;
	InputStream bis = null;
	OutputStream bos = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
        setContentView(R.layout.vac);

		ivCanvas = (ImageView) findViewById(R.id.ivCanvas);
	    
	    // The horizontal touch position picks the reference channel from fixed pixel ranges that
	    // differ by orientation. Touches in the gaps between ranges change nothing, and returning
	    // false leaves the event unconsumed.
	    ivCanvas.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float width = getBaseContext().getResources().getDisplayMetrics().widthPixels;
				float x = event.getX();
				WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE); 
				Display display = windowManager.getDefaultDisplay();
				int orientation = display.getOrientation();
				if(orientation==OR_PORTRAIT){
					// Each portrait touch also shows the display width in a toast.
					Toast.makeText(getBaseContext(), ""+width, Toast.LENGTH_SHORT).show();
					if (x < 35) {
						Toast.makeText(getBaseContext(), "Mittelwertbildung", Toast.LENGTH_SHORT).show();
						intFixierterKanal = 0;
					}
					if (x > 55 && x < 80) {
						Toast.makeText(getBaseContext(), "Kanal 1 fixiert", Toast.LENGTH_SHORT).show();
						intFixierterKanal = 1;
					}
					if (x > 115 && x < 160) {
						Toast.makeText(getBaseContext(), "Kanal 2 fixiert", Toast.LENGTH_SHORT).show();
						intFixierterKanal = 2;
					}
					if (x > 190 && x < 240) {
						Toast.makeText(getBaseContext(), "Kanal 3 fixiert", Toast.LENGTH_SHORT).show();
						intFixierterKanal = 3;
					}
					if (x > 260 && x < 310) {
						Toast.makeText(getBaseContext(), "Kanal 4 fixiert", Toast.LENGTH_SHORT).show();
						intFixierterKanal = 4;
					}
				}else{
					if (x < 70) {
						Toast.makeText(getBaseContext(), "Mittelwertbildung", Toast.LENGTH_SHORT).show();
						intFixierterKanal = 0;
					}
					if (x > 100 && x < 140) {
						Toast.makeText(getBaseContext(), "Kanal 1 fixiert", Toast.LENGTH_SHORT).show();
						intFixierterKanal = 1;
					}
					if (x > 215 && x < 260) {
						Toast.makeText(getBaseContext(), "Kanal 2 fixiert", Toast.LENGTH_SHORT).show();
						intFixierterKanal = 2;
					}
					if (x > 335 && x < 390) {
						Toast.makeText(getBaseContext(), "Kanal 3 fixiert", Toast.LENGTH_SHORT).show();
						intFixierterKanal = 3;
					}
					if (x > 445 && x < 500) {
						Toast.makeText(getBaseContext(), "Kanal 4 fixiert", Toast.LENGTH_SHORT).show();
						intFixierterKanal = 4;
					}
				}
				return false;
			}
		});
		
		ThreadFlag = true;


		// Set once here and used for every later frame.
		flScale = getBaseContext().getResources().getDisplayMetrics().density;

		intFixierterKanal=0;
		mBarAltMax=0;

	}
    
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
            mService = binder.getService();
    		bis = mService.getBis();
    		bos = mService.getBos();
    		// Any bytes already waiting, up to 1500, are read and dropped so that the reader
    		// starts on fresh data.
    		try{
    			int BTBytes = bis.available();

    			if(BTBytes >0){
    				byte[] buffer = new byte[1500];
    				bis.read(buffer, 0, 1500);
    			}
    		}catch(IOException e){
    			e.printStackTrace();
    		}
    		
    		// The thread starts only after bis and bos are assigned, because its first action is a
    		// blocking read on bis.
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
    protected void onStart() {
    	super.onStart();

        // Bind to LocalService; the reader that it starts runs until onStop
        ThreadFlag = true;
        Intent intent = new Intent(this, LocalService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
		try{
			// The loop sees this flag only after its blocking read returns, so it is given up to
			// 1000 ms. The stop command and the unbind follow even if the read stays blocked, or
			// if the service has not connected yet and bThread is null.
			ThreadFlag = false;
			
			// join waits at most 1000 ms, so onStop cannot hang on a reader that stays blocked.
			if(bThread != null) bThread.join(1000);
			// Tells the device to stop sending before the service is unbound.
			SendDataToBluetooth(CMD_STOP);
			unbindService(mConnection);
		}catch(Exception e){
			e.printStackTrace();
		}

    	
    }
      
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Any press of the menu key opens FixChannelView under request code 1; returning false
    	// means no options menu is shown.
    	final Intent channelIntent = new Intent(this, FixChannelView.class);
        startActivityForResult(channelIntent, 1);
    	return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case (1) : { 
                if (resultCode == Activity.RESULT_OK) {
                	// The channel comes back as a decimal string, where 0 means the mean reference
                	// and 1 to 4 fix that channel.
                	intFixierterKanal = Integer.valueOf(data.getExtras().getString(FixChannelView.EXTRA_CHANNEL));
					if(intFixierterKanal==0){
						Toast.makeText(getBaseContext(), "Mittelwertbildung", Toast.LENGTH_SHORT).show();					
					}
					else{
						Toast.makeText(getBaseContext(), "Kanal "+intFixierterKanal+" fixiert", Toast.LENGTH_SHORT).show();						
					}	
                }
                break;
            } 
        }


    }

	/**
	 * custom handler
	 */
	public Handler handler = new Handler() {
		// Runs on the thread that created the Activity, so the reader thread changes views and
		// writes commands only by posting messages here.
		public void handleMessage(Message msg) {

			
			switch (msg.what) {
				case MSG_BT_GOT_DATA:
					Log.i("handleMessage","MSG_BT_GOT_DATA: "+msg.obj);
				break;
				case MSG_BT_FINISHED:
					Log.i("handleMessage","MSG_BT_FINISHED");
				break;
				case START_VAC:
					SendDataToBluetooth(CMD_START_VAC);
				break;
				case SHOW_BARGRAPH:
					try{
						// msg.obj is the int[] copy that the reader posts with each MAX frame.
						ivCanvas.setImageBitmap(setBargraph((int[]) msg.obj));
					}catch(Exception e){
						e.printStackTrace();
					}
				break;
				case FINISH_NOT_AVAILABLE:
					// onStop is called directly, which clears the flag, sends the stop command and
					// unbinds without finishing the Activity.
					onStop();
				break;
				default:
				// Message nicht definiert
				super.handleMessage(msg);
			}
		}
	};
    
	/** Draws the values of one MAX frame, a copy that no later frame changes. */
	private Bitmap setBargraph(int[] iarChannelValues) {
    	/*
    	 * Canvas parameters
    	 */
    	final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE); 
    	final Display display = windowManager.getDefaultDisplay();
    	final int sizeX = display.getWidth();
    	final int sizeY = display.getHeight();
		final int orientation = display.getOrientation();

		// Grid spacing and header height in pixels; for example, at density 1.5 they are 50 and
		// 75.
		double Zeilenabstand = Math.round(33*flScale);
		int VariablemBarWerte = Math.round(50*flScale);

			int MinValue = 15;
    		// Number of grid lines on each side of zero. For example, with a height of 800:
    		// (400-75)/50.0 = 6.5, which truncates to 6.
    		int AnzahlZeilen = (int) ((sizeY/2 - VariablemBarWerte) / Zeilenabstand);
    		int Mittelwert = 0;
    		// The zero line lies in the middle of the area below the black header: (800+75)/2 =
    		// 437.
    		int Zero_Line = (sizeY + VariablemBarWerte) / 2;
    		int Vertical_LineX = sizeX/8; 
    		
    		Bitmap bitmap = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888); 
    		Canvas canvas = new Canvas(bitmap);

    		Paint paint = new Paint();
    		Paint fontPaint = new Paint();

    		/*
    		 * Channel colors
    		 */
    		int[] iarChannelColors= new int[4];  
    	    iarChannelColors[0] = Color.rgb(0xFF, 0x00, 0x00);
    	    iarChannelColors[1] = Color.rgb(0x00, 0xFF, 0x00);
    	    iarChannelColors[2] = Color.rgb(0x00, 0xFF, 0xFF);
    	    iarChannelColors[3] = Color.rgb(0xFF, 0x80, 0x00);
    		
    		fontPaint.setColor(Color.WHITE);

    		int ChannelX[] = new int[4];
    		// Bar positions are equal steps to the right of the axis. For example, with a width of
    		// 480 the axis is at 60, the step is 420/4 + 5/1.5 = 108, and the bars are at 108,
    		// 216, 324 and 432.
    		ChannelX[0] = (int) ((sizeX-Vertical_LineX)/4+5/flScale);
    		ChannelX[1] = ChannelX[0]*2;
    		ChannelX[2] = ChannelX[0]*3;
    		ChannelX[3] = ChannelX[0]*4;

    		int MaxValue = 0;
    		// The mean sum is collected only for reference 0; MaxValue ends as the largest
    		// absolute corrected value.
    		for(int i=0;i<iarChannelValues.length;i++){
    			// The offset is subtracted from this frame's copy in place. This must happen before
    			// the mean and the maximum are taken, because both use the corrected values.
    			iarChannelValues[i]-=intOffset;
    			if(intFixierterKanal==0) Mittelwert += iarChannelValues[i];
    			if(Math.abs(iarChannelValues[i])>Math.abs(MaxValue)) MaxValue = Math.abs(iarChannelValues[i]);
    		}
    		// A floor of 15 keeps the scale from collapsing when all the values are near zero.
    		if(MinValue>Math.abs(MaxValue)) MaxValue = MinValue;
    	  		
 		    //mBar pro Strich
 			int mBar = MaxValue/AnzahlZeilen;
 			mBar = mBar/5*5+5;

 			
 			if(mBarAltMax==0) mBarAltMax=mBar;

 			
 			// A smaller new scale is ignored for the next frames; the held scale then drops by 5
 			// every second frame until it no longer exceeds the new one. For example, held 30 with
 			// new 20: counter 2, 1, then 0, which gives 25 and resets to 2; two frames later it
 			// gives 20. A larger or equal new scale is adopted at once and resets the counter to
 			// 3.
 			if(mBarAltMax>mBar){
 				intSkalierungsCounter--;
 				if(intSkalierungsCounter==0){
 					intSkalierungsCounter=2;
 					if(mBarAltMax>mBar){
 						mBarAltMax=mBarAltMax-5;
 					}else{
 						mBarAltMax=mBar;
 					}
 				}
 			}else{
 				intSkalierungsCounter = SKALIERUNGS_COUNTER;
 				mBarAltMax=mBar;
 			}
			
    		// calculate mittelwert
    		switch(intFixierterKanal){
    			case 0:
    				Mittelwert = Mittelwert/4;
    				break;
    			default:
    				Mittelwert = iarChannelValues[intFixierterKanal-1];
    				break;
    		}

     		Rect rect = canvas.getClipBounds();
    		paint.setColor(Color.DKGRAY);
    		canvas.drawRect(rect, paint); 
    		paint.setColor(Color.WHITE);

    		// Koordinatenkreuz
    		paint.setStrokeWidth(2);
    		// The zero line runs from the vertical axis to the right edge.
    		canvas.drawLine(Vertical_LineX, Zero_Line, sizeX, Zero_Line, paint); // Nullinie
    		canvas.drawLine(Vertical_LineX,3,Vertical_LineX,sizeY,paint); // Senkrechte Linie
    		fontPaint.setTextSize(20);
    		canvas.drawText("mBar", 3, Zero_Line+4*flScale, fontPaint);
			int TextOffset;
    		if(orientation==OR_PORTRAIT){
    			fontPaint.setTextSize(20);
    			TextOffset=5;
    		}else{
    			fontPaint.setTextSize(30);
    			TextOffset=8;
    		}

			paint.setStrokeWidth(1);
			paint.setColor(Color.GRAY);
    		// Upper grid lines get positive labels and lower ones negative labels, matching the
    		// bars, which grow downward for values above the reference.
    		for (int i=1; i <= AnzahlZeilen; i++){
        		// linien markierungen 
        		canvas.drawLine(Vertical_LineX-10*flScale, (int)(i * Zeilenabstand)+Zero_Line, sizeX, (int)(i * Zeilenabstand)+Zero_Line, paint);
              	if(intSkalierungsCounter<SKALIERUNGS_COUNTER) canvas.drawText(String.valueOf(mBarAltMax*i), 3, Zero_Line-(int)(i * Zeilenabstand)+TextOffset*flScale, fontPaint);
            	else canvas.drawText(String.valueOf(mBar*i), 3, Zero_Line-(int)(i * Zeilenabstand)+TextOffset*flScale, fontPaint);
        		canvas.drawLine(Vertical_LineX-10*flScale, Zero_Line-(int)(i * Zeilenabstand), sizeX, Zero_Line-(int)(i * Zeilenabstand), paint);
              	if(intSkalierungsCounter<SKALIERUNGS_COUNTER) canvas.drawText("-"+mBarAltMax*i, 3, (int)(i * Zeilenabstand)+Zero_Line+TextOffset*flScale, fontPaint);
            	else canvas.drawText("-"+mBar*i, 3, (int)(i * Zeilenabstand)+Zero_Line+TextOffset*flScale, fontPaint);
        	}
        		
    		// Zeichne schwarzen Bereich mit Text
    		paint.setColor(Color.BLACK);
    		// The black header band of height VariablemBarWerte holds the numeric values and the
    		// speed.
    		Rect blackRect = new Rect(0, 0, sizeX, VariablemBarWerte);
    		canvas.drawRect(blackRect, paint);
    		// Beschriftungen
    		canvas.drawText("mBar", 3, 45*flScale, fontPaint);
    		fontPaint.setTextSize(35);
    		// The speed is drawn near the second bar.
    		canvas.drawText(intDrehzahl+" UPM", ChannelX[1]-20*flScale, 24*flScale, fontPaint);
    		fontPaint.setTextSize(25);
    		
    		// Herz der Funktion - zeichnen der laenge der Balken in abhaengigkeit der messwerte!
    		paint.setStrokeWidth(80);
    		for(int i=0;i<iarChannelValues.length;i++){
    		    // The number is the deviation from the reference with its sign flipped, to agree
    		    // with the grid labels.
    		    canvas.drawText(String.valueOf((iarChannelValues[i]-Mittelwert)*(-1)), ChannelX[i]-Math.round(20*flScale), 45*flScale, fontPaint);
    			paint.setColor(iarChannelColors[i]);
    		    
    			double ChannelY;
	    		// Pixels per mBar are the spacing divided by the scale. For example, spacing 50,
	    		// scale 20 and deviation 30 give 75 px below the zero line.
	    		if(intSkalierungsCounter<SKALIERUNGS_COUNTER) ChannelY = Zeilenabstand/mBarAltMax*(iarChannelValues[i]-Mittelwert);
	    		else ChannelY = Zeilenabstand/mBar*(iarChannelValues[i]-Mittelwert);
    		    canvas.drawLine(ChannelX[i], Zero_Line, ChannelX[i], ((int)(ChannelY)) + Zero_Line ,paint);
    		}
    		/*
    		 * Fixierten Kanal markieren
    		 */
    		if(intFixierterKanal>0){
    			paint.setStrokeWidth(3);
			    paint.setColor(iarChannelColors[intFixierterKanal-1]);
			    canvas.drawLine(ChannelX[intFixierterKanal-1]-20,Zero_Line+20*flScale,ChannelX[intFixierterKanal-1]+20,Zero_Line-20*flScale, paint);
			    canvas.drawLine(ChannelX[intFixierterKanal-1]+20,Zero_Line+20*flScale,ChannelX[intFixierterKanal-1]-20,Zero_Line-20*flScale, paint);   
			    canvas.drawLine(ChannelX[intFixierterKanal-1]-20,Zero_Line+20*flScale,ChannelX[intFixierterKanal-1]+20,Zero_Line+20*flScale, paint);	
			    canvas.drawLine(ChannelX[intFixierterKanal-1]+20,Zero_Line-20*flScale,ChannelX[intFixierterKanal-1]-20,Zero_Line-20*flScale, paint);
    		}    		
		return bitmap;

    }

	/**
	 * Writes the command's bytes in the platform charset; any exception, including one from a
	 * stream that is not yet set, is only logged.
	 */
	public void SendDataToBluetooth(String cmd) {

			// Attempt to send data to the bluetooth device
			try {
				bos.write(cmd.getBytes());

			} catch (Exception e) {
				Log.e("SendDataToBluetooth", "Message send failed. Caught an exception: " + e);
			}
	 }
    
	/**
	 * Reader loop. It appends each read to tempdata, cuts out every complete "**"...,"#*#*" frame,
	 * and decodes MAX, OFS and TUR payloads.
	 */
	public class BluetoothClient implements Runnable {

		@Override
		public void run() {

			try {
				Log.i(BTAG, "Connecting to Socket");

				Log.i(BTAG, "Socket created, streams assigned");
				
				// Tell the UI thread to start the VAC measurement
				handler.sendMessage(handler.obtainMessage(START_VAC, "VAC started"));
				
				/*
				 * Empfangene Daten werden gesammelt; jede Nachricht beginnt mit "**",
				 * gefolgt von einem 3-stelligen Kommando und Datenbytes, und endet mit "#*#*".
				 */
				Log.i(BTAG,"Waiting for data...");	
				byte[] buffer = new byte[1500];

				// anzahl holds the byte count of the latest blocking read; the loop copies it in
				// before the next read.
				int anzahl = bis.read(buffer, 0, 1500);

				Log.i(BTAG,"Getting data...");

				byte[] tempdata = new byte[1500];
				int tempdata_pointer = 0;


				while(ThreadFlag){
					// If appending would reach 1500 bytes, the buffer is restarted, which drops
					// any partial frame. For example, 1400 bytes held plus 120 new bytes gives
					// 1520, so the buffer restarts.
					if(tempdata_pointer+anzahl>=1500){
						tempdata = new byte[1500];
						tempdata_pointer = 0;
					}
					System.arraycopy(buffer, 0, tempdata, tempdata_pointer, anzahl);
					tempdata_pointer += anzahl;

					try{
						// String indices are used directly as byte offsets into tempdata.
						while(new String(tempdata).contains("**")&&new String(tempdata).contains("#*#*")){
							int intStart = new String(tempdata).indexOf("**");
							int intEnd =  new String(tempdata).indexOf("#*#*");

							// When the end marker comes before the start marker, no command is
							// decoded, but the bytes up to the end marker are still removed below.
							if(intStart>-1&&intEnd>-1&&intStart<intEnd){
								// The 3-character command follows the start marker
								String Command =  new String(tempdata).substring(intStart+2, intStart+5);
								//Wenn Command geschrieben
								if(Command.equals("MAX") ){
									Log.i("Recieve", "MAX");

									// Each value is a big-endian 16-bit pair made unsigned. For
									// example, 0x01 and 0xF4 give 1 and -12+256 = 244, and
									// 1<<8|244 = 500. MAX holds four such pairs.
									int HighByte =  tempdata[intStart+5];
									int LowByte =  tempdata[intStart+6];

									if(HighByte < 0){
										HighByte += 256;
									}
									if(LowByte < 0){
										LowByte += 256;
									}
									iarChannelValues[0] = HighByte << 8 | LowByte;

									HighByte =  tempdata[intStart+7];
									LowByte =  tempdata[intStart+8];
									if(HighByte < 0){
										HighByte += 256;
									}
									if(LowByte < 0){
										LowByte += 256;
									}
									iarChannelValues[1] = HighByte << 8 | LowByte;
									HighByte =  tempdata[intStart+9];
									LowByte =  tempdata[intStart+10];
									if(HighByte < 0){
										HighByte += 256;
									}
									if(LowByte < 0){
										LowByte += 256;
									}
									iarChannelValues[2] = HighByte << 8 | LowByte;

									HighByte =  tempdata[intStart+11];
									LowByte =  tempdata[intStart+12];
									if(HighByte < 0){
										HighByte += 256;
									}
									if(LowByte < 0){
										LowByte += 256;
									}
									iarChannelValues[3] = HighByte << 8 | LowByte;

									// A clone is posted so that the next frame and the in-place
									// offset subtraction in setBargraph do not touch each other's
									// data.
									handler.sendMessage(handler.obtainMessage(SHOW_BARGRAPH, iarChannelValues.clone()));


								}else if(Command.equals("OFS")){
									Log.i("Recieve", "OFS");

									int HighByte =  tempdata[intStart+5];
									int LowByte =  tempdata[intStart+6];
									if(HighByte < 0){
										HighByte += 256;
									}
									if(LowByte < 0){
										LowByte += 256;
									}

									// OFS and TUR each carry one 16-bit pair, decoded the same way
									// as MAX.
									intOffset = HighByte << 8 | LowByte;			
									
								}else if(Command.equals("TUR")){								
									int HighByte =  tempdata[intStart+5];
									int LowByte =  tempdata[intStart+6];
									
									if(HighByte < 0){
										HighByte += 256;
									}
									if(LowByte < 0){
										LowByte += 256;
									}									
									intDrehzahl = HighByte << 8 | LowByte;					
									Log.i("Recieve", "TUR: "+intDrehzahl);
								}
								
							}
							// Removes everything up to intEnd+6, which is the 4-byte end marker
							// plus two more bytes, and shifts the rest to the front. For example,
							// intEnd 14 removes 20 bytes.
							byte[] tmp = tempdata;
							tempdata = new byte[1500];
							System.arraycopy(tmp, intEnd+6, tempdata, 0, tempdata_pointer-intEnd-6);
							tempdata_pointer -= intEnd+6;
						}
						
					}catch(Exception e){
						e.printStackTrace();
						// A parse error is only logged by the handler, and reading continues.
						handler.sendMessage(handler.obtainMessage(MSG_BT_GOT_DATA, e));
					}
					// Blocks until more bytes arrive; ThreadFlag is checked only after this read
					// returns.
					anzahl = bis.read(buffer, 0, 1500);				

				}

			} catch (SocketTimeoutException timeout1) {
				timeout1.printStackTrace();
			} catch (IOException ioex) {
				ioex.printStackTrace();
				Log.i("Exception","Nicht in Reichweite");
				handler.sendMessage(handler.obtainMessage(FINISH_NOT_AVAILABLE));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Send a message to indicate that we're finished
				Log.i(BTAG, "Finished");
				// Posted on every exit path, but the handler only logs it.
				handler.sendMessage(handler.obtainMessage(MSG_BT_FINISHED));
			}
		}
	}


}
