/*
 * Turns a 16-character code typed into four fields into a serial and a function string, and sends
 * them over the Bluetooth stream held by LocalService. The activity binds to the service in
 * onCreate and keeps its output stream. On OK, DecodeCode fills Serial and Functions, then a
 * "newfun" command carrying both is written, result 1 is set, and the activity unbinds and
 * finishes. Any field not holding exactly four characters shows a toast instead.
 */
package com.sysavo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;

public class Freischaltcode extends Activity {
	EditText txtCode1;
	EditText txtCode2;
	EditText txtCode3;
	EditText txtCode4;		
	Button btnOk;
	/**
	 * Both are filled by DecodeCode and sent together after the newfun command.
	 */
	String Serial;
	String Functions;		
	
	InputStream bis=null;
	OutputStream bos=null;
	
	LocalService mService;
	boolean mBound=false;   
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.freischaltcode);
		
		setTitle("Freischaltcode:");
		
		Intent intent=new Intent(this, LocalService.class);
		// Unbound only after a valid OK press.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		
		txtCode1=(EditText) findViewById(R.id.txtCode1);
		txtCode2=(EditText) findViewById(R.id.txtCode2);					
		txtCode3=(EditText) findViewById(R.id.txtCode3);
		txtCode4=(EditText) findViewById(R.id.txtCode4);		
		
		btnOk = (Button) findViewById(R.id.button_submit);		
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
	        	//Freischaltcode entschlüsseln
	        	if(txtCode1.getText().length()==4 && txtCode2.getText().length()==4 && txtCode3.getText().length()==4 && txtCode4.getText().length()==4){
	        		DecodeCode(txtCode1.getText()+""+txtCode2.getText()+""+txtCode3.getText()+""+txtCode4.getText());
	        		//Freischaltcode senden        		         		
	        		SendDataToBluetooth("newfun"+Serial+Functions+"\r");
	        		Intent intent=new Intent();
	        		// Result code 1 equals Activity.RESULT_FIRST_USER; leaving any other way keeps
	        		// the default RESULT_CANCELED.
	        		setResult(1, intent);
	        		
	        		unbindService(mConnection);
	        		finish();
	        	}
	        	else{
	        		//Codelänge ungültig
	        		Toast.makeText(getBaseContext(), "Freischaltcodelänge ungültig!", Toast.LENGTH_SHORT).show();
	        		
	        	}
	        	
			}
		});
	}
	
    // Splits the 16-character code into Serial and Functions using a rotating alphabet
    private void DecodeCode(String code){
    		
    	int poschar, pos1;
    	
   		String Chararray1="ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz!\"§$%&/()=";    		
    	    		
    		Functions="";
    		Serial="";
    				
	    	for (int i=0; i<16;i++){
	    		// A character missing from the alphabet gives -1, which adds '/' to Serial and
	    		// rotates the alphabet by 2.
	    		poschar=Chararray1.indexOf(code.substring(i, i+1));
	    		// pos1 is the left rotation applied to the alphabet after this character; for
	    		// example a first character 'B' is at index 1, adds '1' to Serial and '0' to
	    		// Functions, and the alphabet then starts at 'E'.
	    		pos1=poschar +3;
	    		if (poschar<36){	  
	    			if (poschar<10){		    				
	    				// Indices 0 to 9 become '0' to '9' and indices 10 to 35 become 'A' to 'Z';
	    				// prepending makes the last code character the first Serial character.
	    				Serial=(char)(poschar+48)+Serial;
	    			}
	    			else{
	    				Serial=(char)(poschar+55)+Serial;
	    			}
	    			Functions="0"+Functions;
	    		}else{
	    			// Indices 36 and above map the same way after subtracting 36, and add a 1 to
	    			// Functions instead of a 0.
	    			poschar=poschar-36;
	    			if (poschar<10){		    				
	    				Serial=(char)(poschar+48)+Serial;
	    			}else {
	    				Serial=(char)(poschar+55)+Serial;
	    			}
	    			Functions="1"+Functions;	    											
	    		}	    		    		
	    		//statt shiften
	    		Chararray1=Chararray1.substring(pos1, Chararray1.length())+Chararray1.substring(0, pos1);		    		    																						    			    			    			    		    				    			    			
	    	}		    	
			
    }
    
	/** Connection to Bluetooth service */
	private ServiceConnection mConnection = new ServiceConnection(){
	
		public void onServiceConnected(ComponentName className, IBinder service) {
		    // We've bound to LocalService, cast the IBinder and get LocalService instance
			LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
			mService = binder.getService();
			bis=mService.getBis();
			// bos carries the newfun command written on OK.
			bos=mService.getBos();       
			
			mBound = true;       
		}
		
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}
		
	};
		
	@Override
	public void onBackPressed() {
		finish();
	}
	
	// sends a message to Bluetooth    
	public void SendDataToBluetooth( String message){	
		try{	
	        // If the service has not connected yet, bos is null; the exception is logged and the
	        // code is not sent, yet onClick still finishes the activity.
	        bos.write(message.getBytes());
		}catch (Exception e) {
	        Log.e("SendDataToBluetooth", "Message send failed. Caught an exception: " + e);
		}

	}
	
}
