/*
 * Shows a pick list of Bluetooth devices and hands the chosen one's address back to the caller.
 * onCreate fills the paired list from the adapter's bonded set and registers one receiver for
 * found devices and for the end of discovery. The scan button starts discovery, and the receiver
 * appends each found device to the second list. Both lists share one click listener, which stops
 * discovery, cuts the address off the clicked entry and finishes with RESULT_OK. Leaving any other
 * way keeps the RESULT_CANCELED set at start.
 */
package com.sysavo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

/**
 * Lists the paired devices and those that discovery finds, and returns the MAC of the one picked.
 */
public class DeviceListActivity extends Activity {

	/**
	 * Key under which the picked address travels in the result intent.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * Taken from the platform after the receivers are registered; onDestroy checks it for null
	 * before cancelling discovery.
	 */
	private BluetoothAdapter mBtAdapter;
	/**
	 * Each entry is "name\naddress", or a single placeholder text without a line break when
	 * nothing is bonded.
	 */
	private ArrayAdapter<String> mPairedDevices;
	/**
	 * Filled only by mReceiver while discovery runs, in the same name-line-address form.
	 */
	private ArrayAdapter<String> mNewDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView, so that doDiscovery and the receiver can show
		// and hide the title-bar spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.device_list);
		//This is returned, if no device is selected
		setResult(Activity.RESULT_CANCELED);

		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				doDiscovery();
				// Hides the button after one press, so discovery is started from it only once.
				v.setVisibility(View.GONE);
			}
		});

		mPairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevices = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevices);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevices);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		// Found devices and the end of discovery are broadcast
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		// Both filters go to the same receiver, so the single unregisterReceiver in onDestroy
		// removes both.
		registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// With no bonded devices a placeholder is shown; it has no "\n", so clicking it does
		// nothing.
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				mPairedDevices.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			mPairedDevices.add(getResources().getText(R.string.none_paired).toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
			// Discovery belongs to the adapter rather than to this activity, so it is stopped here
			// when the list closes.
			mBtAdapter.cancelDiscovery();
		}
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// A discovery that is already running is cancelled first, so a press always starts a new
		// one.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	//The OnItemClickListener for both ListViews
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Stopped before anything else, so the caller never connects while discovery is still
			// running.
			mBtAdapter.cancelDiscovery();

			// A device entry is its name, a line break and its 17-character MAC address
			String info = ((TextView) view).getText().toString();
			// The placeholders for none paired or none found lack the line break; clicking one
			// leaves the activity open with its cancelled result.
			if (!info.contains("\n")) {
				return;
			}
			Intent intent = new Intent();
			// A MAC in text form is 17 characters long, so for "name\n00:06:66:4A:2B:99" the
			// address is simply the last 17 characters.
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Uses the same form as the paired entries, so the shared click listener can read
				// either list.
				mNewDevices.add(device.getName() + "\n" + device.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
				// The placeholder goes in only when discovery ended without finding anything.
				if (mNewDevices.getCount() == 0) {
					mNewDevices.add(getResources().getText(R.string.none_found).toString());
				}
			}
		}
	};
}
