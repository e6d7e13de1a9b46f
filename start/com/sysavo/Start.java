package com.sysavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.Socket;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Starts the app in Robolectric, which stands in for the phone: mvn -q test -Dtest=Start
 * It does the host's part (Bluetooth on with one paired device, LocalService handed to bindService
 * as Android does, main launched through the launcher intent), then connects as a person would,
 * with the device stand-in in stubs/ answering, and prints what main shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Address of the only bonded device that host() creates.
	 */
	static final String MAC = "00:06:66:4A:2B:1C";
	static final String VERSION = "SYSAVO-III V3.02\r\n";
	static final String PERS = "*PERSO1Autohaus Muster*PERSO2Hauptstrasse 1*PERSO312345 Musterstadt*PERSO4Tel. 0123 456789#*#*";

	/** The host's part: Bluetooth on with one paired device; bindService hands over LocalService. */
	static BluetoothDevice host() {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
		shadowOf(device).setName("SYSAVO-III");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		// Robolectric does not bind services on its own, so the binder of a LocalService set up
		// here is what anyone binding to LocalService's component receives.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class),
				Robolectric.setupService(LocalService.class).onBind(null));
		return device;
	}

	/** Launches the app as the launcher does; the controller takes main through its lifecycle. */
	@SuppressWarnings("unchecked")
	static ActivityController<main> launcher() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Uses the manifest's launcher activity rather than naming main, so a ClassCastException
		// follows in launch() if the launch intent points at another class.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<?> activity = Class.forName(launcher.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible; the double cast is
		// needed because the builder's type comes from a class known only at run time.
		return (ActivityController<main>) (ActivityController<?>) Robolectric.buildActivity(activity.asSubclass(Activity.class), launcher).setup();
	}

	/** Launches the app as the launcher does. */
	static main launch() throws Exception {
		return launcher().get();
	}

	/** Opens the activity that caller started for a result, as Android would. */
	static Activity opened(Activity caller) throws Exception {
		// Takes the next pending start-for-result off caller's shadow and removes it from the
		// queue, so each start can be opened only once.
		Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(
				Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
	}

	/** Picks a list entry in picker and hands its result back to caller. */
	static void pick(Activity caller, Activity picker, int listId, int position) {
		shadowOf((ListView) picker.findViewById(listId)).performItemClick(position);
		// Delivers picker's result code and data to caller, matched by picker's starting intent;
		// it must follow the click, which is what sets that result.
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Lets main's connect thread finish and joins the device stand-in to the far end of the link it opened. */
	static MeasuringDevice joinDevice(main activity) throws Exception {
		// After the join the connect attempt has finished; if it never connected, farEnd() gives
		// null and the stream calls below throw.
		activity.bThread.join();
		// The cast holds only because RfcommLink is the shadow for every BluetoothSocket.
		Socket link = ((RfcommLink) shadowOf(activity.bsocket)).farEnd();
		MeasuringDevice device = new MeasuringDevice(link.getInputStream(), link.getOutputStream());
		// answer() covers only commands that arrive after it, so anything main sent before these
		// lines gets no reply.
		device.answer(main.CMD_VERSION, VERSION.getBytes());
		device.answer(main.CMD_PERS, PERS.getBytes());
		return device;
	}

	/** Joins the device stand-in and lets main take the connection: version, functions, personalisation. */
	static MeasuringDevice connect(main activity) throws Exception {
		MeasuringDevice device = joinDevice(activity);
		// Runs everything queued on the main thread, so main's handling of the connection is done
		// by the time the caller reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return device;
	}

	/** "Verbinden", the paired device picked, and the device stand-in answering. */
	static MeasuringDevice connectFirstTime(main activity) throws Exception {
		// The click starts the picker for a result; opened() builds it and pick() chooses entry 0.
		activity.findViewById(R.id.btnStart).performClick();
		pick(activity, opened(activity), R.id.paired_devices, 0);
		return connect(activity);
	}

	@Test
	public void start() throws Exception {
		// host() must run before launch() so the adapter state and the service binding exist when
		// main is created.
		host();
		main activity = launch();
		connectFirstTime(activity);

		System.out.println("Title:  " + activity.getTitle().toString().trim());
		System.out.println("Status: " + ((TextView) activity.findViewById(R.id.txtTextStatus)).getText());
		System.out.println("Button: " + ((TextView) activity.findViewById(R.id.btnStart)).getText());
		System.out.println("Personalisation:\n" + ((TextView) activity.findViewById(R.id.txtPers)).getText());
		// Only visibility is printed for these icons; which ones show depends on what main made of
		// the answers.
		int[] icons = { R.id.ivVac, R.id.ivCur, R.id.ivOsz, R.id.ivMot };
		for (int id : icons) {
			System.out.println(activity.getResources().getResourceEntryName(id) + ": "
					+ (activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		}
		View screen = activity.getWindow().getDecorView();
		// The decor view has its size from the layout pass in setup(); NATIVE graphics mode makes
		// draw() paint real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream creates no folders, so this relies on target/ existing, as it does
		// under a Maven build.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
