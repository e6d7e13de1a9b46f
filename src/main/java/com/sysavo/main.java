package com.sysavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;

public class main extends Activity {
	private static final String BTAG = "BTThread";
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_ENABLE_BT = 3;
	
	private static final String TAG = "MainActivity";
	static final String MY_DB_NAME = "SYSAVO";

	private static final int MSG_SYSAVO_CONNECTED = 1;
	private static final int MSG_BT_STATUS_MSG = 2;
	private static final int MSG_TRYING_TO_CONNECT = 3;
	private static final int MSG_CONNECTION_REFUSED = 4;
	private static final int MSG_HOST_DOWN = 5;
	private static final int MSG_SYSAVO_DISCONNECT = 6;
	private static final int SAVE_MAC = 7;
	private static final int MSG_BT_FINISHED = 8;

	private static final String TXT_DEVICE_HAS_NO_BT = "Ihr Gerät unterstützt kein Bluetooth";
	private static final String TXT_BT_OFF = "Bluetooth ist deaktiviert";
	private static final String TXT_BT_ON = "Bluetooth ist aktiviert";
	private static final String TXT_TRYING_TO_CONNECT = "Verbindungsaufbau...";
	private static final String TXT_CONNECTION_REFUSED = "Verbindung fehlgeschlagen\nFalsche PIN Eingabe";
	private static final String TXT_CONNECTION_FAILED = "Verbindung fehlgeschlagen";
	private static final String TXT_HOST_DOWN = "Verbindung fehlgeschlagen\nPrüfen Sie, ob das Gerät betriebsbereit ist und sich in Reichweite befindet";
	private static final String TXT_SYSAVO_CONNECTED = "SYSAVO-III verbunden";
	private static final String TXT_SYSAVO_DISCONNECT = "SYSAVO-III Verbindung getrennt";
	private static final String TXT_SYSAVO_SAVED = "SYSAVO-III gespeichert";
	private static final String TXT_CONNECT = "Verbinden";
	private static final String TXT_DISCONNECT = "Trennen";
	private static final String TXT_NOT_CONNECTED = "SYSAVO-III nicht verbunden";
	private static final String TXT_REMOVED = "SYSAVO-III entfernt";
	
	static final String CMD_FUNCTIONS = "fun\r";
	static final String CMD_VERSION = "ver\r";
	static final String CMD_PERS = "PERS 3\r";
	/** How long the version and personalisation answers may take, in ms */
	static final int ANSWER_TIMEOUT = 1000;
	SQLiteDatabase myDB = null;
	
	ImageView ivVac;
	ImageView ivCur;
	ImageView ivOsz;
	ImageView ivMot;
	TextView txtPers;
	Button btnStart;
	TextView txtStatus;
	ProgressBar ProgressBarIcon;
	
	boolean mBound = false;
	LocalService mService;
	
	Thread bThread;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothDevice btdevice = null;
	BluetoothSocket bsocket;
	InputStream bis = null;
	OutputStream bos = null;
	private String MACAddress = "";
	Runnable thCheck;
		
	/** Show  SYSAVO-III and Personalisierung */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		btnStart = (Button)findViewById(R.id.btnStart);
		ivVac = (ImageView)findViewById(R.id.ivVac);		
		ivCur = (ImageView)findViewById(R.id.ivCur);		
		ivOsz = (ImageView)findViewById(R.id.ivOsz);		
		ivMot = (ImageView)findViewById(R.id.ivMot);		
		txtStatus = (TextView)findViewById(R.id.txtTextStatus);
		txtPers = (TextView)findViewById(R.id.txtPers);
		ProgressBarIcon = (ProgressBar)findViewById(R.id.progressBar);
		ProgressBarIcon.setVisibility(View.GONE);
		
		ivVac.setVisibility(View.GONE);
		ivCur.setVisibility(View.GONE);
		ivOsz.setVisibility(View.GONE);
		ivMot.setVisibility(View.GONE);
				
		btnStart.setOnClickListener(btnStartListener);
		ivVac.setOnClickListener(ivVacListener);
		ivCur.setOnClickListener(ivCurListener);
		ivOsz.setOnClickListener(ivOszListener);
		ivMot.setOnClickListener(ivMotListener);
		
	    // Get the local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		myDB = this.openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null);
		myDB.execSQL("CREATE TABLE IF NOT EXISTS Settings (_id INTEGER PRIMARY KEY ASC, MAC TEXT);");
		
		setStatusmessage("");
				
		// Periodically checks that the SYSAVO-III still answers, otherwise disconnects
		thCheck  = new Runnable(){
		     public void run() {
		    try {
		    	SendDataToBluetooth(CMD_VERSION);
		    	Thread.sleep(150);
		    	int BTBytes = bis.available();
		    	if(BTBytes > 0)
		    	{
		    		byte[] buffer = new byte[40];
			    	bis.read(buffer, 0, 40);	
			    	handler.postDelayed(this, 2000);
		    	}else{
		    		try {
		    			SYSAVODisconnect();
					} catch (IOException e) {
						e.printStackTrace();
					}
		    	}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		     }
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, LocalService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try{
			if(mBound && !btnStart.getText().equals(TXT_CONNECT))
			{
				startCheckThread();
				
				bis = mService.getBis();
				bos = mService.getBos();
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_ENABLE_BT:
        	// When the request to enable Bluetooth returns
            if (mBluetoothAdapter.isEnabled()) {
            	setStatusmessage(TXT_BT_ON);
            	btnStartListener.onClick(getCurrentFocus());
            }
        	break;
        case REQUEST_CONNECT_DEVICE_SECURE:
        	// When DeviceListActivity returns with a device
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                MACAddress = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                Log.i(TAG, "Saving MAC-ADRESS");
                handler.sendMessage(handler.obtainMessage(SAVE_MAC, ""));
        		/**Jetzt verbinden*/
    			Log.i(TAG, "Connecting to Device: " + MACAddress);
    			btdevice = mBluetoothAdapter.getRemoteDevice(MACAddress);
    			Log.i(TAG, "Device: " + btdevice.getName());	
    			try {
    				Log.i(TAG, "Starting Thread");
    				bThread = new Thread(new BluetoothClient());
    				bThread.start();
    			} catch (Exception e) {
    				Log.e(BTAG, "Error at createRfcommSocketToServiceRecord: " + e);
    				e.printStackTrace();
    				handler.sendMessage(handler.obtainMessage(MSG_BT_STATUS_MSG, TXT_CONNECTION_FAILED));
    			}            
            }else if(resultCode == 1){
            	// When return from any other activity
            	//Check welche Funktionen vorhanden sind
            	ShowActivatedFunctions();
            }
            break;
            }
            
    }
	
	private void SYSAVODisconnect() throws IOException
	{		
		btdevice = null;
		bsocket.close();
		bis = null;
		bos = null;
		setStatusmessage(TXT_SYSAVO_DISCONNECT);
		setTitle("SYSAVO-III");
		btnStart.setText(TXT_CONNECT);
		txtPers.setText("");
		ivVac.setVisibility(View.GONE);
		ivCur.setVisibility(View.GONE);
		ivOsz.setVisibility(View.GONE);
		ivMot.setVisibility(View.GONE);			
		ProgressBarIcon.setVisibility(View.GONE);
		handler.removeCallbacks(thCheck);
	}
	
	private View.OnClickListener btnStartListener = new OnClickListener(){
		public void onClick(View arg0) {
			try{
				if(btnStart.getText().equals(TXT_CONNECT)){
					/** Dann verbinden*/
					Cursor myCursor = myDB.rawQuery( "SELECT MAC FROM Settings;", null);
		    		int intColumn = myCursor.getColumnIndexOrThrow("MAC");  
		    		// Versuch mit gespeicherten Daten zu connecten		    		
		    		if(myCursor.moveToFirst())
		    		{
		    			/** Starte Verbindung und connecte mit DeviceID */
		    			Log.i(TAG, "Connect button pressed");
		    			if (mBluetoothAdapter == null) {
		    				Log.e(TAG, "getDefaultAdapter returned null");
		    				setStatusmessage(TXT_DEVICE_HAS_NO_BT);
		    			}else if (!mBluetoothAdapter.isEnabled()) {
		    				/** Bluetooth ist ausgeschaltet*/
		    				Log.e(TAG, "Bluetooth is Disabled");
		    				setStatusmessage(TXT_BT_OFF);
		    				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    		        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		    			}else{
		    				MACAddress = myCursor.getString(intColumn); 
		    				Log.i(TAG, "Connecting to Device: " + MACAddress);
		    				btdevice = mBluetoothAdapter.getRemoteDevice(MACAddress);
		    				Log.i(TAG, "Device: " + btdevice.getName());
		    				/** Blutooth scheint zu sein und an*/
		    				try{
								Log.i(TAG, "Starting Thread");
								bThread = new Thread(new BluetoothClient());
								bThread.start();
							}catch(Exception e){
								Log.e(BTAG, "Error at starting Thread: " + e);
								e.printStackTrace();
							}		    
		    			}
		    		}else{
		    			/** Datenbank ist leer, also neue Verbindung erstellen*/
		    			Log.i(TAG, "Connect button pressed");
		    			if (mBluetoothAdapter == null) {
		    				Log.e(TAG, "getDefaultAdapter returned null");
		    				setStatusmessage(TXT_DEVICE_HAS_NO_BT);
		    			}else if (!mBluetoothAdapter.isEnabled()) {
		    				/** Bluetooth ist ausgeschaltet*/
		    				Log.e(TAG, "Bluetooth is Disabled");
		    				setStatusmessage(TXT_BT_OFF);
		    				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    		        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		    			}else{
		    				/** Blutooth scheint zu sein und an*/
		    				Intent serverIntent = new Intent(main.this, DeviceListActivity.class);
		    				startActivityForResult(serverIntent,REQUEST_CONNECT_DEVICE_SECURE);
		    			}
		    		}
		    		myCursor.close();
				}else{
					/** Dann trennen*/
					Log.i(TAG, "Disconnect button pressed");
					SYSAVODisconnect();
				}
			}catch(Exception e){		
				e.printStackTrace();
			}
        }		
	};
	
	private OnClickListener ivVacListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(main.this, Vac.class);
			handler.removeCallbacks(thCheck);
			startActivity(intent);
		}
	};	
	private OnClickListener ivCurListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(main.this, Cur.class);
			handler.removeCallbacks(thCheck);
			startActivity(intent);
		}
	};
	private OnClickListener ivOszListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(main.this, Osz.class);
			handler.removeCallbacks(thCheck);
			startActivity(intent);
		}
	};
	private OnClickListener ivMotListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(main.this, Mot.class);	
			handler.removeCallbacks(thCheck);		
			startActivity(intent);
		}
	}; 
	
	
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SYSAVO_CONNECTED:
				Log.i("handleMessage","MSG_SYSAVO_CONNECTED: " + msg.obj);				
				setStatusmessage(TXT_SYSAVO_CONNECTED);
				btnStart.setText(TXT_DISCONNECT);				
				ProgressBarIcon.setVisibility(View.GONE);
				try {
					mService.setBis(bsocket.getInputStream());
					mService.setBos(bsocket.getOutputStream());
					bos = bsocket.getOutputStream();
					bis = bsocket.getInputStream();
					getSYSAVOVersion();
					ShowActivatedFunctions();
					getSYSAVOPersonalisierung();
					startCheckThread();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;

			case MSG_TRYING_TO_CONNECT:				
				ProgressBarIcon.setVisibility(View.VISIBLE);
				Log.i(TAG, "Trying to Connect...");
				setStatusmessage(TXT_TRYING_TO_CONNECT);				
				break;
				
			case MSG_CONNECTION_REFUSED:
				/**Verbindung verweigert melden*/
				ProgressBarIcon.setVisibility(View.GONE);	
				btnStart.setText(TXT_CONNECT);
				setStatusmessage(TXT_CONNECTION_REFUSED);				
				break;
				
			case MSG_HOST_DOWN:
				/**Gerät nicht erreichbar melden*/
				ProgressBarIcon.setVisibility(View.GONE);
				btnStart.setText(TXT_CONNECT);
				setStatusmessage(TXT_HOST_DOWN);
				break;
				
			case MSG_SYSAVO_DISCONNECT:
				Log.i("handleMessage","MSG_SYSAVO_DISCONNECT");
				try {
					SYSAVODisconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				setStatusmessage(TXT_CONNECTION_FAILED);
				break;
				
			case MSG_BT_FINISHED:
				Log.i("handleMessage", "MSG_BT_FINISHED");
				break;
			
			case SAVE_MAC:
				/**Save the MAC Adress to DB and make a Toast*/
				myDB.execSQL("INSERT OR IGNORE INTO Settings(MAC) VALUES(?);", new Object[] { MACAddress });
				Toast.makeText(getBaseContext(), TXT_SYSAVO_SAVED, Toast.LENGTH_SHORT).show(); 
				break;
			}
		}
	};
	
	
	private ServiceConnection mConnection = new ServiceConnection(){
		public void onServiceConnected(ComponentName className, IBinder service){
			LocalService.LocalBinder binder = (LocalService.LocalBinder)service;
			mService = binder.getService();
			mBound = true;
		}
		
		public void onServiceDisconnected(ComponentName className){
			mBound = false;
		}
	};
	
	/**	Opens the RFCOMM socket to the selected device
	 *and reports the result to the handler */
	public class BluetoothClient implements Runnable {
		public void run() {
			
			try {
				// Status Ausgabe: Verbindungsaufbau
				handler.sendMessage(handler.obtainMessage(MSG_TRYING_TO_CONNECT, ""));							
				//Dynamisch Erzeuge Socket
				Method m = btdevice.getClass().getMethod("createRfcommSocket",new Class[] { int.class });
				bsocket = (BluetoothSocket) m.invoke(btdevice, 1);
				Log.i(BTAG, "Connecting to Socket");
				//Connect the Socket (egal wie)
				bsocket.connect();
				Log.i(BTAG, "Socket created, streams assigned");
				handler.sendMessage(handler.obtainMessage(MSG_SYSAVO_CONNECTED, ""));
			
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				handler.sendMessage(handler.obtainMessage(MSG_SYSAVO_DISCONNECT));
			} catch (IOException e) {
				// Status Ausgabe Verbindung verweigert
				if("Connection refused".equals(e.getMessage()))
					handler.sendMessage(handler.obtainMessage(MSG_CONNECTION_REFUSED));
				else if("Host is down".equals(e.getMessage()))
					handler.sendMessage(handler.obtainMessage(MSG_HOST_DOWN));
				else
					handler.sendMessage(handler.obtainMessage(MSG_SYSAVO_DISCONNECT));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Log.i(BTAG, "Finished");
				handler.sendMessage(handler.obtainMessage(MSG_BT_FINISHED));
			}
		}
	}
	
	/** Meine eigene Zurück Taste*/
	@Override
	public void onBackPressed()
	{
		try{
			if(mService!=null)
			{
				mService.setBis(null);
				mService.setBos(null);
			}
			if(bsocket!=null)
				bsocket.close();
			bsocket = null;
		}catch(Exception e){
			e.printStackTrace();
		}
		this.finish();
	}
	
	/** Create Options Menu*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "SYSAVO III entfernen");
		menu.add(1, 1, 1, "Freischaltcode eingeben");
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult = false;
		
		switch (item.getItemId()) {
		case 0:
			/**Ask before removing the saved SYSAVO-III*/
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Möchten Sie das Pairing mit dem aktuellen SYSAVO-III aufheben?").setCancelable(false)
			.setTitle("SYSAVO-III entfernen")
			.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {			
					myDB.execSQL("DELETE FROM Settings");
					setStatusmessage(TXT_REMOVED);
				}
			}).setNegativeButton("Nein", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				// Do nothing
			}});
			builder.show();
			bResult = true;
		break;
		case 1:
			if(bis != null && bos != null)
			{
				Intent serverIntent = new Intent(main.this, Freischaltcode.class);
	            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
	            bResult = true;
			}else{
				setStatusmessage(TXT_NOT_CONNECTED);
			}
		break;
		default:
			break;
		}
		return bResult;
	}
	
	/**Nur den String übergeben*/
	private void setStatusmessage(String msg) {
		txtStatus.setText(msg);
	}
	
	/**Sendet Commands an BT */
	public void SendDataToBluetooth(String data) {
		try {
			if (bsocket != null) {
				bos.write(data.getBytes());
			}
		} catch (Exception e) {
			Log.e("SendDataToBluetooth", "Message send failed. Caught an exception: " + e);
		}
	}

	/**	Reads the SYSAVO-III version and shows it as title*/
	private void getSYSAVOVersion() {
		try{
			Thread.sleep(300);	
			SendDataToBluetooth(CMD_VERSION);
			byte[] buffer = new byte[200];
			byte[] tempdata;
			String data = "";
			long Ende = System.currentTimeMillis() + ANSWER_TIMEOUT;
			
			while(!data.contains("\r\n") && System.currentTimeMillis() < Ende)
			{
				if(bis.available() == 0) { Thread.sleep(10); continue; }
				int bytesRead = bis.read(buffer,0, 200);
				Log.i(BTAG, "Getting data...");
				tempdata = new byte[200];
				System.arraycopy(buffer, 0, tempdata, 0, bytesRead);
				data = data + new String(tempdata).substring(0, bytesRead);	
			}
			setTitle(data);
		}catch (IOException e) {
			e.printStackTrace();
		}catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}
	
	private void ShowActivatedFunctions() {
		try {
			/** Icon freischalten */
			Thread.sleep(200);
			ivVac.setVisibility(View.VISIBLE);
			ivCur.setVisibility(View.VISIBLE);
			ivOsz.setVisibility(View.VISIBLE);
		} catch (InterruptedException e) {		
			e.printStackTrace();
		}
	}		
	
	private void getSYSAVOPersonalisierung(){
		String Zeile1 = null;
		String Zeile2 = null;
		String Zeile3 = null;
		String Zeile4 = null;
		try{
			SendDataToBluetooth(CMD_PERS);
			byte[] buffer = new byte[400];
			String data = "";
			long Ende = System.currentTimeMillis() + ANSWER_TIMEOUT;
			
			// Read until the end marker "#*#*" arrives or the time is up
			while(!data.contains("#*#*") && System.currentTimeMillis() < Ende)
			{	
				if(bis.available()>0)
				{
					int bytesRead = bis.read(buffer, 0, 400);
					Log.i(BTAG, "Getting data...");
					byte[] tempdata = new byte[400];
					System.arraycopy(buffer, 0, tempdata, 0, bytesRead);
					for(int i = 0; i < bytesRead; i++)
					{
						if(tempdata[i] < 0)
							data += (char)(tempdata[i] + 256);
						else
							data += (char)(tempdata[i]);
					}
				}
				else Thread.sleep(10);
			}
			data = data.replace("\u000E", " ").replace("\u0001", " ");	
		
			Zeile1 = data.substring(data.indexOf("*PERSO1") + 7, data.indexOf("*PERSO2"));
			Zeile2 = data.substring(data.indexOf("*PERSO2") + 7, data.indexOf("*PERSO3"));
			Zeile3 = data.substring(data.indexOf("*PERSO3") + 7, data.indexOf("*PERSO4"));
			Zeile4 = data.substring(data.indexOf("*PERSO4") + 7, data.indexOf("#*#*"));
			
			txtPers.setText(Zeile1 + "\n" + Zeile2 + "\n" + Zeile3 + "\n" + Zeile4 + "\n");	
		}catch (Exception e) {
			// An answer that ends without "#*#*" or lacks a marker line lands here too: txtPers stays
			e.printStackTrace();
		}	
	}
	
	private void startCheckThread() {
		handler.postDelayed(thCheck, 2000);
	}

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	unbindService(mConnection);
    	if(myDB != null)
    		myDB.close();
    }
}
