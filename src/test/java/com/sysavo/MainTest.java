/*
 * Robolectric tests for the main activity's connection flow: first connect through
 * DeviceListActivity, saving the chosen MAC in the Settings table, reconnecting with the saved
 * MAC, Bluetooth being off or missing, and failed connects reported by cause. They also cover
 * reading the version and personalisation answers, the periodic link check, forgetting the device,
 * the unlock-code screen and the back key. Before each test, host() sets up the environment
 * through Start. Each test then launches a fresh main. The device field holds the simulated device
 * so that @After can close it. The helpers read widget text, run the main looper and check the
 * connected or disconnected screen state.
 */
package com.sysavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Differs from Start.MAC, so savedMac shows whether the found device or the paired one was
	 * stored.
	 */
	static final String FOUND_MAC = "00:06:66:4A:2B:99";

	/** A socket whose connect fails with the message that the test gives. */
	@Implements(BluetoothSocket.class)
	public static class FailingSocket extends RfcommLink {
		/**
		 * Static because Robolectric creates the shadow instances, not the test; it is set before
		 * each connect attempt.
		 */
		static String message;

		@Implementation
		protected void connect() throws IOException {
			// Every connect through the shadowed socket fails, so main only ever sees the
			// exception carrying the chosen message.
			throw new IOException(message);
		}
	}

	main activity;
	MeasuringDevice device;

	@Before
	public void host() {
		Start.host();
	}

	@After
	public void switchOff() {
		// Stays null in tests that never connect, such as mainScreenOpens.
		if (device != null) {
			device.close();
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void idle() {
		// Runs what is queued on the main looper, so broadcasts and posted UI updates take effect
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Disconnected means the given status, the button back to "Verbinden", the personalisation
	 * text cleared and the three measuring icons hidden.
	 */
	void assertDisconnected(String status) {
		assertEquals(status, text(activity, R.id.txtTextStatus));
		assertEquals("Verbinden", text(activity, R.id.btnStart));
		assertEquals("", text(activity, R.id.txtPers));
		assertEquals(View.GONE, activity.ivVac.getVisibility());
		assertEquals(View.GONE, activity.ivCur.getVisibility());
		assertEquals(View.GONE, activity.ivOsz.getVisibility());
	}

	void assertConnected(String mac) {
		assertEquals("SYSAVO-III verbunden", text(activity, R.id.txtTextStatus));
		assertEquals("Trennen", text(activity, R.id.btnStart));
		assertEquals(Start.VERSION, activity.getTitle().toString());
		// The socket's remote device shows which address main actually connected to.
		assertEquals(mac, activity.bsocket.getRemoteDevice().getAddress());
		assertEquals(View.VISIBLE, activity.ivVac.getVisibility());
		assertEquals(View.VISIBLE, activity.ivCur.getVisibility());
		assertEquals(View.VISIBLE, activity.ivOsz.getVisibility());
		// The motor icon stays hidden even while connected.
		assertEquals(View.GONE, activity.ivMot.getVisibility());
		assertEquals("Autohaus Muster\nHauptstrasse 1\n12345 Musterstadt\nTel. 0123 456789\n", text(activity, R.id.txtPers));
	}

	String savedMac() {
		// try-with-resources closes the cursor; an empty table, as after forgetting the device,
		// yields null.
		try (Cursor cursor = activity.myDB.rawQuery("SELECT MAC FROM Settings", null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	@Test
	public void mainScreenOpens() throws Exception {
		activity = Start.launch();
		assertEquals("Verbinden", text(activity, R.id.btnStart));
		assertEquals("", text(activity, R.id.txtTextStatus));
		for (int id : new int[] { R.id.ivVac, R.id.ivCur, R.id.ivOsz, R.id.ivMot }) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
	}

	@Test
	public void firstConnectPicksAFoundDeviceAndSavesIt() throws Exception {
		activity = Start.launch();
		activity.btnStart.performClick();
		Activity list = Start.opened(activity);
		assertEquals(DeviceListActivity.class, list.getClass());
		// The first paired entry uses the name-line-address form that DeviceListActivity builds
		// from the bonded set.
		assertEquals("SYSAVO-III\n" + Start.MAC, ((ListView) list.findViewById(R.id.paired_devices)).getItemAtPosition(0));

		list.findViewById(R.id.button_scan).performClick();
		// The scan click really started discovery on the shadow adapter.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals("Suche Geräte…", list.getTitle().toString());
		BluetoothDevice found = ShadowBluetoothDevice.newInstance(FOUND_MAC);
		shadowOf(found).setName("SYSAVO-III");
		// Broadcasts sent by hand drive the list's receiver as the adapter would.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Both broadcasts are delivered only when the looper runs.
		idle();
		assertEquals("Gerät auswählen", list.getTitle().toString());
		ListView newDevices = (ListView) list.findViewById(R.id.new_devices);
		// Only the found device is listed; the none-found placeholder is not added because the
		// count is not zero.
		assertEquals(1, newDevices.getCount());

		Start.pick(activity, list, R.id.new_devices, 0);
		// The item click stopped discovery before returning.
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		device = Start.connect(activity);
		// A first connect confirms the save with a toast, and the picked MAC is in the table.
		assertEquals("SYSAVO-III gespeichert", ShadowToast.getTextOfLatestToast());
		assertEquals(FOUND_MAC, savedMac());
		assertConnected(FOUND_MAC);
	}

	@Test
	public void deviceListShowsWhenNothingIsPairedOrFound() throws Exception {
		// An empty bonded set makes the paired list show its placeholder.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
		activity = Start.launch();
		activity.btnStart.performClick();
		Activity list = Start.opened(activity);
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		assertEquals("Keine gekoppelten Geräte", paired.getItemAtPosition(0));
		list.findViewById(R.id.button_scan).performClick();
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals("Keine Geräte gefunden", ((ListView) list.findViewById(R.id.new_devices)).getItemAtPosition(0));
		// Clicking the placeholder must not finish the list.
		shadowOf(paired).performItemClick(0);
		assertFalse(list.isFinishing());
		list.finish();
		// Closing without a pick returns the RESULT_CANCELED set in onCreate.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}

	@Test
	public void disconnectThenReconnectUsesTheSavedDevice() throws Exception {
		activity = Start.launch();
		// Connects once, which stores Start.MAC, then closes the device; the next click
		// disconnects.
		Start.connectFirstTime(activity).close();
		activity.btnStart.performClick();
		assertDisconnected("SYSAVO-III Verbindung getrennt");

		activity.btnStart.performClick();
		// No device list is started, because the saved MAC is used directly.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		device = Start.connect(activity);
		assertConnected(Start.MAC);
	}

	@Test
	public void bluetoothOffAsksToEnableItAndGoesOn() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		activity = Start.launch();
		activity.btnStart.performClick();
		assertEquals("Bluetooth ist deaktiviert", text(activity, R.id.txtTextStatus));
		// Main asks the platform to enable Bluetooth through a started-for-result intent.
		Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The result is handed back by hand, after which main reports Bluetooth on and goes on to
		// the device list.
		shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
		assertEquals("Bluetooth ist aktiviert", text(activity, R.id.txtTextStatus));
		assertEquals(DeviceListActivity.class, Start.opened(activity).getClass());
	}

	@Test
	public void phoneWithoutBluetooth() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		activity = Start.launch();
		activity.btnStart.performClick();
		assertEquals("Ihr Gerät unterstützt kein Bluetooth", text(activity, R.id.txtTextStatus));
	}

	@Test
	@Config(shadows = FailingSocket.class)
	public void failedConnectSaysWhy() throws Exception {
		activity = Start.launch();
		// A MAC stored directly lets every click connect at once, without the device list.
		activity.myDB.execSQL("INSERT INTO Settings(MAC) VALUES(?)", new Object[] { Start.MAC });
		// Each pair maps the connect exception's message to the status main shows; a message
		// matching neither of the first two yields only the first line.
		String[][] cases = {
				{ "Connection refused", "Verbindung fehlgeschlagen\nFalsche PIN Eingabe" },
				{ "Host is down", "Verbindung fehlgeschlagen\nPrüfen Sie, ob das Gerät betriebsbereit ist und sich in Reichweite befindet" },
				{ "read failed, socket might closed or timeout, read ret: -1", "Verbindung fehlgeschlagen" } };
		for (String[] failure : cases) {
			FailingSocket.message = failure[0];
			activity.btnStart.performClick();
			// Waits for main's connect thread to finish its attempt, then idle applies the UI
			// update it posted.
			activity.bThread.join();
			idle();
			assertEquals(failure[1], text(activity, R.id.txtTextStatus));
			assertEquals(View.GONE, activity.ProgressBarIcon.getVisibility());
			// The button reads "Verbinden" again, so the next round's click starts a new attempt.
			assertEquals("Verbinden", text(activity, R.id.btnStart));
		}
	}

	/** A version line longer than a read and split across two, long personalisation, then none that ends. */
	@Test
	public void connectReadsLongSplitAndUnfinishedAnswers() throws Exception {
		activity = Start.launch();
		activity.btnStart.performClick();
		Start.pick(activity, Start.opened(activity), R.id.paired_devices, 0);
		device = Start.joinDevice(activity);
		String version = "SYSAVO-III V3.02 Build 2024-05-17";
		device.answer(main.CMD_VERSION, (version + "\r").getBytes());
		// The line's "\n" arrives in a later read, so the title shows that main joined both reads
		// into one line ending in "\r\n".
		device.send("\n".getBytes(), 500);
		String line = "Autohaus Muster GmbH & Co. KG, Niederlassung Musterstadt-Nord";
		// Four fields, each marked *PERSO1 to *PERSO4, ended by "#*#*"; each becomes one line of
		// txtPers followed by "\n".
		device.answer(main.CMD_PERS, ("*PERSO1" + line + "*PERSO2" + line + "*PERSO3" + line + "*PERSO4" + line + "#*#*").getBytes());
		idle();
		assertEquals(version + "\r\n", activity.getTitle().toString());
		assertEquals(line + "\n" + line + "\n" + line + "\n" + line + "\n", text(activity, R.id.txtPers));

		// Disconnects, closes this device and reconnects, so a new simulated device joins.
		activity.btnStart.performClick();
		device.close();
		activity.btnStart.performClick();
		device = Start.joinDevice(activity);
		// An answer without the "#*#*" end leaves txtPers empty while the link stays up.
		device.answer(main.CMD_PERS, "*PERSO1Autohaus Muster".getBytes());
		idle();
		assertEquals("Trennen", text(activity, R.id.btnStart));
		assertEquals("", text(activity, R.id.txtPers));
	}

	@Test
	public void linkCheckDisconnectsWhenTheDeviceStopsAnswering() throws Exception {
		activity = Start.launch();
		device = Start.connectFirstTime(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Over two seconds of looper time exactly two version commands went out, and the link
		// still stands.
		assertEquals(2, device.commands().stream().filter(main.CMD_VERSION::equals).count());
		assertEquals("Trennen", text(activity, R.id.btnStart));

		// From now on the device leaves the version command unanswered, so the next checks
		// disconnect.
		device.answer(main.CMD_VERSION, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertDisconnected("SYSAVO-III Verbindung getrennt");
	}

	@Test
	public void forgetTheDeviceOnlyOnYes() throws Exception {
		activity = Start.launch();
		device = Start.connectFirstTime(activity);
		// Menu item 0 asks before forgetting; the negative button keeps the saved row.
		shadowOf(activity).clickMenuItem(0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Start.MAC, savedMac());

		shadowOf(activity).clickMenuItem(0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(savedMac());
		assertEquals("SYSAVO-III entfernt", text(activity, R.id.txtTextStatus));
	}

	@Test
	public void unlockCodeNeedsAConnection() throws Exception {
		activity = Start.launch();
		// Without a connection, menu item 1 only sets a status and starts no activity.
		shadowOf(activity).clickMenuItem(1);
		assertEquals("SYSAVO-III nicht verbunden", text(activity, R.id.txtTextStatus));
		assertNull(shadowOf(activity).getNextStartedActivity());

		device = Start.connectFirstTime(activity);
		shadowOf(activity).clickMenuItem(1);
		// Once connected, the same item opens Freischaltcode.
		assertEquals(Freischaltcode.class, Start.opened(activity).getClass());
	}

	/** Opens Freischaltcode from main's menu, types code into its fields and presses OK. */
	Activity sendCode(String code) throws Exception {
		shadowOf(activity).clickMenuItem(1);
		Activity unlock = Start.opened(activity);
		int[] fields = { R.id.txtCode1, R.id.txtCode2, R.id.txtCode3, R.id.txtCode4 };
		// Splits the code into four parts of up to four characters; Math.min clamps the ends, so a
		// 15-character code leaves three characters in the last field.
		for (int i = 0; i < 4; i++) {
			((EditText) unlock.findViewById(fields[i])).setText(code.substring(Math.min(4 * i, code.length()), Math.min(4 * i + 4, code.length())));
		}
		unlock.findViewById(R.id.button_submit).performClick();
		return unlock;
	}

	@Test
	public void unlockCodeIsDecodedAndSent() throws Exception {
		activity = Start.launch();
		device = Start.connectFirstTime(activity);
		// Fifteen characters are rejected with a toast, and the screen stays open.
		Activity unlock = sendCode("AAAAAAAAAAAAAAA");
		assertEquals("Freischaltcodelänge ungültig!", ShadowToast.getTextOfLatestToast());
		assertFalse(unlock.isFinishing());

		unlock = sendCode("AAAAAAAAAAAAAAAA");
		// Sixteen characters are accepted; waitFor checks that this exact command reached the
		// device.
		assertTrue(device.waitFor("newfunXXXXXXXXXXXXXXX01111111111111110\r"));
		assertEquals(1, shadowOf(unlock).getResultCode());
		// The icon is hidden first, so the visible state after the result proves that main's
		// result handling showed it.
		activity.ivVac.setVisibility(View.GONE);
		shadowOf(activity).receiveResult(unlock.getIntent(), 1, shadowOf(unlock).getResultIntent());
		assertEquals(View.VISIBLE, activity.ivVac.getVisibility());
	}

	@Test
	public void unlockCodeRotatesItsAlphabet() throws Exception {
		activity = Start.launch();
		device = Start.connectFirstTime(activity);
		sendCode("Ab3xQ9kL0pZr7MwE");
		// A mixed code of letters and digits must produce this exact command.
		assertTrue(device.waitFor("newfunF7CDP7MCY8GQRPY00111010000000100\r"));
	}

	@Test
	public void backKeyClosesTheLink() throws Exception {
		activity = Start.launch();
		device = Start.connectFirstTime(activity);
		// Kept before the back key, so its state can still be checked afterwards.
		BluetoothSocket socket = activity.bsocket;
		activity.onBackPressed();
		assertFalse(socket.isConnected());
		// The service no longer holds any streams after back.
		assertNull(activity.mService.getBis());
		assertNull(activity.mService.getBos());
		assertTrue(activity.isFinishing());
	}
}
