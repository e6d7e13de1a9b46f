/*
 * Robolectric tests with native graphics for the Vac, Cur, Osz and Mot measuring screens. @Before
 * first connects main to the simulated device, and each screen is then opened from it. Helpers
 * build device frames as "**", a type, payload bytes and "#*#*\r\n", send them and run the main
 * looper until the screen's ImageView holds a new bitmap. The tests then check pixel colours at
 * coordinates worked out from the screen's scale. leave and comeBack pause and stop a screen, then
 * restart and resume it, to check that it sends "sto\r" and repeats its start command.
 */
package com.sysavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The measuring screens, opened from a connected main, on a 320 x 470 display at density 1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	/**
	 * Exact opaque ARGB values, compared with getPixel results.
	 */
	static final int RED = Color.rgb(255, 0, 0), GREEN = Color.rgb(0, 255, 0), CYAN = Color.rgb(0, 255, 255), ORANGE = Color.rgb(255, 128, 0);

	ActivityController<main> homeScreen;
	main home;
	MeasuringDevice device;
	/**
	 * The bitmap drawn() returned last; the next wait ends only on a different one.
	 */
	Bitmap last;

	@Before
	public void connect() throws Exception {
		Start.host();
		homeScreen = Start.launcher();
		home = homeScreen.get();
		device = Start.connectFirstTime(home);
	}

	@After
	public void switchOff() {
		device.close();
	}

	static void until(BooleanSupplier condition) throws InterruptedException {
		// Up to 600 rounds of looper idling and a 5 ms sleep; if the condition still fails, the
		// assert fails the test.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** "**", the type, the payload bytes, "#*#*" and two more bytes. */
	static byte[] frame(String type, int... payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(("**" + type).getBytes());
		for (int b : payload) {
			// ByteArrayOutputStream.write keeps only the low eight bits of each int.
			out.write(b);
		}
		out.writeBytes("#*#*\r\n".getBytes());
		return out.toByteArray();
	}

	/** Big-endian 16-bit words. */
	static int[] words(int... values) {
		int[] bytes = new int[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			// High byte first: 1500 (0x05DC) becomes 5 and 220.
			bytes[2 * i] = values[i] >> 8;
			bytes[2 * i + 1] = values[i] & 0xFF;
		}
		return bytes;
	}

	static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	/** Clicks main's icon, opens the screen that it starts and waits for the screen's first command. */
	<T extends Activity> ActivityController<T> open(int icon, Class<T> screen, String command) throws Exception {
		home.findViewById(icon).performClick();
		// Robolectric only records the started intent, so the screen is built by hand from that
		// same intent.
		Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), started.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
		// The screen counts as started once its command shows up in the device's command log.
		until(() -> device.commands().contains(command));
		return controller;
	}

	/** Waits for the screen to draw a new bitmap. */
	Bitmap drawn(Activity screen) throws InterruptedException {
		ImageView canvas = (ImageView) screen.findViewById(R.id.ivCanvas);
		// Compares identity with last, so only a new Bitmap object ends the wait.
		until(() -> canvas.getDrawable() != null && ((BitmapDrawable) canvas.getDrawable()).getBitmap() != last);
		return last = ((BitmapDrawable) canvas.getDrawable()).getBitmap();
	}

	/** Sends bytes and waits for the screen to draw a new bitmap. */
	Bitmap draws(Activity screen, byte[] bytes) throws InterruptedException {
		device.send(bytes, 0);
		return drawn(screen);
	}

	/** Leaves the screen while the device goes on sending; the screen then sends "sto\r". */
	void leave(ActivityController<?> screen) throws InterruptedException {
		// Keeps data arriving while the screen pauses and stops, so the stop happens while its
		// reader is busy.
		device.send(frame("TUR", words(0)), 300);
		screen.pause().stop();
		assertTrue(device.waitFor("sto\r"));
	}

	/** Back on a screen that was left: it binds again, and its new reader sends command a second time. */
	void comeBack(ActivityController<?> screen, String command) throws InterruptedException {
		screen.restart().resume();
		// Exactly two occurrences: the first opening's command and the one after coming back.
		until(() -> Collections.frequency(device.commands(), command) == 2);
	}

	Thread reader(Activity screen) {
		// The screen's reader thread is private, so it is read by reflection.
		return ReflectionHelpers.getField(screen, "bThread");
	}

	/**
	 * x1 and y1 are exclusive bounds.
	 */
	static boolean anyPixel(Bitmap bitmap, int color, int x0, int x1, int y0, int y1) {
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				if (bitmap.getPixel(x, y) == color) {
					return true;
				}
			}
		}
		return false;
	}

	/** MAX frame whose four channels are a, b, c and d. */
	static byte[] max(int a, int b, int c, int d) {
		return frame("MAX", words(a, b, c, d));
	}

	void menuKey(Activity screen) {
		// A full press is a down event followed by an up event.
		screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
	}

	@Test
	public void vacuumBars() throws Exception {
		ActivityController<Vac> vac = open(R.id.ivVac, Vac.class, "vac\r");
		// less the offset 100: 100, 200, 0, 100 around the mean 100, 33 px a 45 mBar step, zero line at 260
		Bitmap bars = draws(vac.get(), join(frame("OFS", words(100)), frame("TUR", words(1500)), max(200, 300, 100, 200)));
		// Channel 2 lies 100 from the mean: 33 * 100 / 45 = 73 px, so its bar ends near y 333,
		// between 330 and 336.
		assertEquals(GREEN, bars.getPixel(150, 330));
		assertNotEquals(GREEN, bars.getPixel(150, 336));
		// Channel 3, 100 the other way, reaches up to about y 187, so x 225 at y 190 lies inside
		// its bar.
		assertEquals(CYAN, bars.getPixel(225, 190));
		// Channel 1 equals the mean, so it has no bar above the zero line.
		assertNotEquals(RED, bars.getPixel(75, 250));
		assertTrue("1500 UPM", anyPixel(bars, Color.WHITE, 240, 300, 0, 20));

		// two frames arrive before the UI thread draws the first: each drawing takes the offset 300 off once,
		// 0, 0, 0, 50 around the mean 12 on the held 45 mBar step: channel 4 ends 27 px down
		device.send(join(frame("OFS", words(300)), max(300, 300, 300, 350), max(300, 300, 300, 350)), 0);
		// The pause lets both frames be read before the UI thread draws.
		Thread.sleep(200);
		// The bar runs from 260 down to 287, so y 284 lies inside it.
		assertEquals(ORANGE, drawn(vac.get()).getPixel(300, 284));

		// A touch at x 150, over channel 2's bar, fixes that channel.
		vac.get().findViewById(R.id.ivCanvas).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 100, 0));
		assertEquals("Kanal 2 fixiert", ShadowToast.getTextOfLatestToast());
		leave(vac);
		comeBack(vac, "vac\r");
		// After coming back, the new reader draws again.
		draws(vac.get(), max(200, 300, 100, 200));
	}

	@Test
	public void fixAChannelFromTheMenu() throws Exception {
		ActivityController<Vac> vac = open(R.id.ivVac, Vac.class, "vac\r");
		menuKey(vac.get());
		Activity picker = Start.opened(vac.get());
		// Five entries: position 0 is the mean and positions 1 to 4 are the channels.
		assertEquals(5, ((ListView) picker.findViewById(R.id.channels)).getCount());
		Start.pick(vac.get(), picker, R.id.channels, 2);
		assertEquals("Kanal 2 fixiert", ShadowToast.getTextOfLatestToast());
		// around channel 2 (200) instead of the mean (100): channel 1 rises 100, channel 3 rises 200
		Bitmap bars = draws(vac.get(), max(100, 200, 0, 100));
		assertEquals(RED, bars.getPixel(75, 200));
		assertEquals(CYAN, bars.getPixel(225, 120));
		assertEquals(GREEN, bars.getPixel(140, 240));

		menuKey(vac.get());
		picker = Start.opened(vac.get());
		picker.findViewById(R.id.button_cancel).performClick();
		// The picker's result is handed back by hand; a cancel leaves the fixed channel as it was.
		shadowOf(vac.get()).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), null);
		assertEquals(2, vac.get().intFixierterKanal);

		menuKey(vac.get());
		Start.pick(vac.get(), Start.opened(vac.get()), R.id.channels, 0);
		// Position 0 returns to the mean.
		assertEquals("Mittelwertbildung", ShadowToast.getTextOfLatestToast());
		assertEquals(0, vac.get().intFixierterKanal);
	}

	@Test
	public void vacuumScaleShrinksOnlyAfterThreeSmallerFrames() throws Exception {
		ActivityController<Vac> vac = open(R.id.ivVac, Vac.class, "vac\r");
		// channel 2 lies d below the mean; the bar ends 33 px * d / step below the zero line at 260
		Bitmap bars = draws(vac.get(), max(0, 200, 0, 200));
		// 260 + 33 * 100 / 45 = 333, so y 330 is inside the bar and y 336 outside.
		assertEquals("d 100, step 45", GREEN, bars.getPixel(150, 330));
		assertNotEquals(GREEN, bars.getPixel(150, 336));
		// d 50 wants a step of 25: the held 45 drops by 5 after three frames, then every second one
		for (int step : new int[] { 45, 45, 40, 40, 35 }) {
			bars = draws(vac.get(), max(0, 100, 0, 100));
			// With integer division, step 45 gives 296, step 40 gives 301 and step 35 gives 307.
			int end = 260 + 33 * 50 / step;
			assertEquals("step " + step, GREEN, bars.getPixel(150, end - 1));
			assertNotEquals("step " + step, GREEN, bars.getPixel(150, end + 2));
		}
		bars = draws(vac.get(), max(0, 200, 0, 200));
		// A larger difference widens the step again in the very next frame.
		assertEquals("d 100, step 45 again at once", GREEN, bars.getPixel(150, 330));
	}

	@Test
	public void vacuumReaderSkipsAStrayEndMarkerAndJoinsSplitFrames() throws Exception {
		ActivityController<Vac> vac = open(R.id.ivVac, Vac.class, "vac\r");
		// the last byte of a frame comes with the next frame
		byte[] tail = max(200, 0, 200, 0);
		// The frame without its last byte still draws.
		draws(vac.get(), Arrays.copyOfRange(tail, 0, tail.length - 1));
		// The missing byte, a stray "#*#*\r\n" and a full frame arrive together; the reader must
		// skip the stray marker.
		Bitmap bars = draws(vac.get(), join(Arrays.copyOfRange(tail, tail.length - 1, tail.length), "#*#*\r\n".getBytes(), max(0, 200, 0, 200)));
		assertEquals(GREEN, bars.getPixel(150, 330));

		byte[] split = max(200, 0, 200, 0);
		// Nine bytes are "**MAX" and the first four payload bytes; the pause lets them be read on
		// their own.
		device.send(Arrays.copyOfRange(split, 0, 9), 0);
		Thread.sleep(100);
		bars = draws(vac.get(), Arrays.copyOfRange(split, 9, split.length));
		// Channel 2 at 0 lies 100 from the mean, so its bar runs the other way and reaches up past
		// y 190.
		assertEquals(GREEN, bars.getPixel(150, 190));
	}

	/** CHA frame for channel with offset and 240 equal samples. */
	static byte[] cha(int channel, int offset, int sample) {
		// 243 bytes: the channel number, two offset bytes and 240 samples.
		int[] payload = new int[243];
		Arrays.fill(payload, sample);
		payload[0] = channel;
		payload[1] = offset >> 8;
		payload[2] = offset & 0xFF;
		return frame("CHA", payload);
	}

	@Test
	public void curves() throws Exception {
		ActivityController<Cur> cur = open(R.id.ivCur, Cur.class, "cur\r");
		// 150 less a quarter of 400 is 50; 37 px rows, 370 px for 255, zero line at 396
		Bitmap curves = draws(cur.get(), join(cha(1, 400, 150), cha(2, 0, 100), frame("TUR", words(1500)), frame("CHO", 1, 0, 0, 0)));
		// 396 - 50 * 370 / 255 = 323.
		assertEquals(RED, curves.getPixel(180, 323));
		assertTrue("1500 UPM", anyPixel(curves, Color.WHITE, 170, 240, 0, 20));
		// CHO 1 0 0 0 shows only channel 1, so no green appears right of the axis at x 41.
		assertTrue(!anyPixel(curves, GREEN, 41, 320, 0, 470));

		curves = draws(cur.get(), frame("CHO", 0, 1, 0, 0));
		// Channel 2 at 100: 396 - 100 * 370 / 255 = 251.
		assertEquals(GREEN, curves.getPixel(180, 251));
		assertTrue(!anyPixel(curves, RED, 41, 320, 0, 470));

		// stray bytes before a frame, then a frame split across two reads: 150 all along, at y 178
		byte[] split = cha(1, 0, 150);
		device.send(join("xx".getBytes(), frame("TUR", words(1500)), Arrays.copyOfRange(split, 0, 100)), 0);
		Thread.sleep(100);
		curves = draws(cur.get(), join(Arrays.copyOfRange(split, 100, split.length), frame("CHO", 1, 0, 0, 0)));
		// 396 - 150 * 370 / 255 = 178.
		assertEquals(RED, curves.getPixel(180, 178));
		// No red below y 190 means no sample fell lower because of the stray bytes or the split.
		assertTrue(!anyPixel(curves, RED, 41, 320, 190, 470));
		leave(cur);
		comeBack(cur, "cur\r");
		draws(cur.get(), frame("CHO", 1, 0, 0, 0));
	}

	/** OSZ frame: time-base code, divider and count as digits, then the samples. */
	static byte[] osz(int timeBase, int divider, int... samples) {
		// For timeBase 3, divider 2 and ten samples the head reads "  3 2 010 ".
		byte[] head = String.format("  %d %d %03d ", timeBase, divider, samples.length).getBytes();
		int[] payload = new int[head.length + 2 * samples.length];
		for (int i = 0; i < head.length; i++) {
			payload[i] = head[i];
		}
		System.arraycopy(words(samples), 0, payload, head.length, 2 * samples.length);
		return frame("OSZ", payload);
	}

	@Test
	public void oscilloscope() throws Exception {
		ActivityController<Osz> osz = open(R.id.ivOsz, Osz.class, "M08\r");
		until(() -> device.commands().size() >= 5);
		assertEquals(Arrays.asList("M08\r", "TRI 2 1\r", "TRI 2 1\r"), device.commands().subList(2, 5));
		int[] samples = new int[10];
		Arrays.fill(samples, 74);
		// 74 * 0.027 V = 2 V at 43 px a volt over the zero line at 365; 24 px a sample from x 41; dashed
		Bitmap trace = draws(osz.get(), osz(3, 2, samples));
		// 2 V at 43 px a volt is 86 px above the zero line at 365, which is y 279.
		assertTrue(anyPixel(trace, Color.YELLOW, 145, 155, 279, 280));
		assertTrue(anyPixel(trace, Color.YELLOW, 245, 255, 279, 280));
		// stray bytes before a frame, then a frame split across two reads: no sample drops to 0 V
		byte[] split = osz(3, 2, samples);
		// Three reads in one send: stray bytes, a whole frame, then the first 25 bytes of the next
		// frame.
		draws(osz.get(), join("xx".getBytes(), osz(3, 2, samples), Arrays.copyOfRange(split, 0, 25)));
		trace = draws(osz.get(), Arrays.copyOfRange(split, 25, split.length));
		assertTrue(anyPixel(trace, Color.YELLOW, 245, 255, 279, 280));
		// No yellow just above the zero line, so no zero samples came from the split.
		assertTrue(!anyPixel(trace, Color.YELLOW, 41, 320, 340, 366));
		for (int code = 1; code <= 5; code++) {
			osz.get().findViewById(new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5 }[code - 1]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Each time-base button sends "OST " and its number.
			assertTrue(device.waitFor("OST " + code + "\r"));
		}
		leave(osz);
		comeBack(osz, "M08\r");
		draws(osz.get(), osz(3, 2, samples));
		// the device's end of the link closes: the reader ends
		((RfcommLink) shadowOf(home.bsocket)).farEnd().shutdownOutput();
		// The reader ends on its own once the stream from the device ends.
		until(() -> !reader(osz.get()).isAlive());
	}

	@Test
	public void oscilloscopeReadsTheFrameDigits() throws Exception {
		ActivityController<Osz> osz = open(R.id.ivOsz, Osz.class, "M08\r");
		Bitmap trace = draws(osz.get(), osz(3, 2, 74, 74, 74, 74, 74));
		// The time-base digit of the head is stored as the screen's intTimeBaseArt.
		assertEquals(3, (int) ReflectionHelpers.getField(osz.get(), "intTimeBaseArt"));
		assertTrue(anyPixel(trace, Color.YELLOW, 195, 205, 279, 280));
		assertTrue("five samples end at x 233", !anyPixel(trace, Color.YELLOW, 240, 250, 279, 280));

		trace = draws(osz.get(), osz(5, 4, 74, 74, 74, 74, 74));
		assertEquals(5, (int) ReflectionHelpers.getField(osz.get(), "intTimeBaseArt"));
		// With divider 4 the same samples draw half as high: 365 - 43 = 322.
		assertTrue("divider 4: half the height", anyPixel(trace, Color.YELLOW, 195, 205, 322, 323));

		// divider 5: the first row, 43 px up, is 2.5 V, a label that reaches past the axis at x 40
		trace = draws(osz.get(), osz(5, 5, 74, 74, 74, 74, 74));
		assertTrue("2.5 V", anyPixel(trace, Color.WHITE, 44, 56, 312, 329));
	}

	@Test
	public void motor() throws Exception {
		// Built directly from an intent, since main keeps its motor icon hidden.
		ActivityController<Mot> mot = Robolectric.buildActivity(Mot.class, new Intent(home, Mot.class)).setup();
		until(() -> device.commands().contains("M02\r"));
		// A short frame of only three payload bytes is sent.
		device.send(frame("OSZ", 1, 2, 3), 0);
		Thread.sleep(100);
		leave(mot);
		comeBack(mot, "M02\r");
		device.send(frame("OSZ", 1, 2, 3), 0);
		Thread.sleep(100);
		// The reader survives the short frames.
		assertTrue(reader(mot.get()).isAlive());
		// left while the device is silent: the stop command still goes out
		mot.pause().stop();
		// Even with no data coming, leaving sends the stop command a second time.
		until(() -> Collections.frequency(device.commands(), "sto\r") == 2);
	}

	/** Back in main after a measuring screen, the link check goes on over the service's streams. */
	@Test
	public void backInMainTheLinkCheckGoesOn() throws Exception {
		// Main is paused before the screen opens and stopped after, as when one activity starts
		// another.
		homeScreen.pause();
		ActivityController<Vac> vac = open(R.id.ivVac, Vac.class, "vac\r");
		homeScreen.stop();
		draws(vac.get(), max(0, 200, 0, 200));
		leave(vac);
		homeScreen.restart().resume();
		int checks = device.commands().size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// In two seconds back in main, only version commands went out.
		assertEquals(Arrays.asList(main.CMD_VERSION), device.commands().subList(checks, device.commands().size()));
		assertEquals("Trennen", MainTest.text(home, R.id.btnStart));

		// The unanswered version command ends the link, and main returns to its disconnected
		// state.
		device.answer(main.CMD_VERSION, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Verbinden", MainTest.text(home, R.id.btnStart));
		assertEquals(View.GONE, home.ivVac.getVisibility());
	}

	@Test
	public void drawsAnX() {
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		// Draws onto a 300 x 300 bitmap through the view's own draw method.
		new Draw(RuntimeEnvironment.getApplication()).draw(new Canvas(bitmap));
		assertEquals(Color.BLACK, bitmap.getPixel(100, 100));
		assertEquals(Color.BLACK, bitmap.getPixel(50, 50));
		assertTrue(anyPixel(bitmap, Color.BLACK, 150, 151, 48, 52));
		// Pixels off the drawn lines stay 0, fully transparent.
		assertEquals(0, bitmap.getPixel(100, 50));
		assertEquals(0, bitmap.getPixel(250, 250));
	}
}
