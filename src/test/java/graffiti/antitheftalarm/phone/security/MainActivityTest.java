/*
 * Robolectric tests that drive MainActivity through button clicks, fake accelerometer events,
 * screen-off broadcasts and main-looper time, then check views, the stored "Code" preference,
 * sensor and receiver registration, the alarm player, the wake lock and ads. Every test gets a
 * fresh resumed activity from setUp, which first clears the recorded banner request and adds the
 * fake accelerometer. The helpers find views, read or write the code and advance the looper so the
 * timed blinking can be stepped in 200 ms slices. Dialog checks read ShadowDialog.getLatestDialog,
 * so each one must follow the click that opens its dialog.
 */
package graffiti.antitheftalarm.phone.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.SensorBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowAdView.class)
public class MainActivityTest {

	/** Records the banner's ad request, so a test can see that the app asked for one. */
	@Implements(AdView.class)
	public static class ShadowAdView extends ShadowView {
		/**
		 * Static, so it outlives each activity and each test; setUp resets it to null so a request
		 * left by an earlier test cannot satisfy the ad test.
		 */
		static AdRequest request;

		@Implementation
		protected void loadAd(AdRequest adRequest) {
			request = adRequest;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * Built here rather than fetched from the manager; listening() and shake() both address this
	 * exact Sensor object.
	 */
	private final Sensor accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		ShadowAdView.request = null;
		// Every data source reports a 1000 ms duration and no prepare delay;
		// activateArmsListenerReceiverAndSound expects that 1000 back from alert.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Added before the activity is built, so any sensor lookup made while it starts already
		// finds the accelerometer.
		shadowOf(sensorManager).addSensor(accelerometer);
		// setup() takes the activity through create, start and resume, so every test begins with a
		// resumed activity.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String storedCode() {
		return PreferenceManager.getDefaultSharedPreferences(app).getString("Code", null);
	}

	private void storeCode(String code) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Code", code).commit();
	}

	/**
	 * Advances the main looper's clock and runs the tasks that fall due, which is how the delayed
	 * blink steps are reached.
	 */
	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * The timestamp is fixed at 1; the tests use (0, 0, 9.81) as a reading that must not trigger
	 * and (20, 0, 9.8) as one that does.
	 */
	private void shake(float x, float y, float z) {
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).setTimestamp(1L).build());
	}

	/**
	 * True only while the activity itself is the registered listener for this accelerometer.
	 */
	private boolean listening() {
		return shadowOf(sensorManager).hasListener(activity, accelerometer);
	}

	/**
	 * Fails unless the most recent dialog is showing and its title equals the given string
	 * resource.
	 */
	private Dialog dialog(int title) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(title), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	/** Types each text into the field of the same place in ids, then clicks the last id. */
	private void fill(Dialog dialog, String[] texts, int... ids) {
		for (int i = 0; i < texts.length; i++) {
			((EditText) dialog.findViewById(ids[i])).setText(texts[i]);
		}
		dialog.findViewById(ids[ids.length - 1]).performClick();
	}

	private void saveCodes(Dialog dialog, String old, String first, String second) {
		fill(dialog, new String[] {old, first, second}, R.id.oldPassword, R.id.newPassword1, R.id.newPassword2,
				R.id.btnsave);
	}

	private void assertToast(String text) {
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The 500 ms idle lets the broadcast be delivered and lets any work the receiver posts in that
	 * time run.
	 */
	private void screenOff() {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(500);
	}

	@Test
	public void launchOpensDisarmedAndStoresAnEmptyCode() {
		assertTrue(visible(R.id.btnActive));
		assertFalse(visible(R.id.btnDeactive));
		assertTrue(visible(R.id.imageOff));
		assertFalse(visible(R.id.imageOn));
		// The stored code is the empty string rather than null, and later tests treat "" as "no
		// code set".
		assertEquals("", storedCode());
	}

	@Test
	public void firstCodeNeedsBothFieldsFilledAndEqual() {
		click(R.id.btnKeyCode);
		Dialog dialog = dialog(R.string.put_your_code);
		// With no stored code there is no old code to ask for, so that field is hidden.
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.oldPassword).getVisibility());

		// A blank field is reported before a mismatch, and neither case saves anything.
		saveCodes(dialog, "", "", "1234");
		assertToast("Fill all the Blanks");
		saveCodes(dialog, "", "1234", "4321");
		assertToast("New code is not matching");
		assertEquals("", storedCode());

		saveCodes(dialog, "", "1", "1");
		assertToast("Saved ");
		assertFalse(dialog.isShowing());
		// Building a second activity checks that the start-up write of "" does not replace a code
		// that already exists.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("1", storedCode());

		click(R.id.btnKeyCode);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btncancel).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void changingTheCodeNeedsTheOldOne() {
		storeCode("1234");
		click(R.id.btnKeyCode);
		Dialog dialog = dialog(R.string.change_your_code);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.oldPassword).getVisibility());

		// The old code is checked first, so a wrong one is rejected even though both new fields
		// match.
		saveCodes(dialog, "9999", "5678", "5678");
		assertToast("Old code is incorrect");
		assertEquals("1234", storedCode());
		saveCodes(dialog, "1234", "5678", "8765");
		assertToast("New code is not matching");

		saveCodes(dialog, "1234", "5678", "5678");
		assertEquals("5678", storedCode());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void activateArmsListenerReceiverAndSound() {
		click(R.id.btnActive);

		assertFalse(visible(R.id.btnActive));
		assertTrue(visible(R.id.btnDeactive));
		assertTrue(listening());
		// Arming registers mReceiver for ACTION_SCREEN_OFF.
		assertTrue(shadowOf(app)
				.getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).contains(activity.mReceiver));
		assertEquals(1000, activity.alert.getDuration());
	}

	@Test
	public void shakeWhileArmedPlaysTheAlarmAndBlinksInOneLoop() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Starting at volume 1 makes the jump to the stream maximum on an alarm visible.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		click(R.id.btnActive);

		// A reading of gravity alone must leave the alarm silent, the image unblinked and the
		// volume untouched.
		shake(0f, 0f, 9.81f);
		idle(400);
		assertFalse(activity.alert.isPlaying());
		assertFalse(visible(R.id.imageOn));
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The volume is already at its maximum before any idling, so it is raised inside the
		// sensor callback itself.
		shake(20f, 0f, 9.8f);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		idle(200);
		assertTrue(activity.alert.isPlaying());
		assertTrue(visible(R.id.imageOn));
		assertFalse(visible(R.id.imageOff));
		idle(200);
		assertFalse(visible(R.id.imageOn));
		assertTrue(visible(R.id.imageOff));

		// A second trigger while the alarm is blinking must reuse the same runnable; at t=400
		// imageOff shows, and 200 ms later a single loop makes imageOn show again.
		Runnable loop = activity.runnable;
		shake(20f, 0f, 9.8f);
		idle(200);
		assertSame(loop, activity.runnable);
		assertTrue(visible(R.id.imageOn));
	}

	@Test
	public void deactivateWithNoCodeDisarmsAtOnceAndStopsTheBlinking() {
		click(R.id.btnActive);
		shake(20f, 0f, 9.8f);
		idle(200);

		assertTrue(activity.alert.isPlaying());
		click(R.id.btnDeactive);
		assertTrue(visible(R.id.btnActive));
		assertFalse(visible(R.id.btnDeactive));
		assertFalse(listening());
		assertFalse(activity.alert.isPlaying());
		// At a 200 ms blink, this second would bring five toggles and leave imageOn hidden, so a
		// still-visible imageOn shows that the loop has stopped.
		idle(1000);
		assertTrue(visible(R.id.imageOn));
	}

	@Test
	public void deactivateWithACodeAsksForIt() {
		storeCode("1234");
		click(R.id.btnActive);
		click(R.id.btnDeactive);
		Dialog dialog = dialog(R.string.enter_your_code);

		// A wrong code leaves the alarm armed and the sensor listener in place.
		fill(dialog, new String[] {"9999"}, R.id.passwordAlarm, R.id.btnOkAlarm);
		assertToast("Incorrect Code");
		assertTrue(visible(R.id.btnDeactive));
		assertTrue(listening());

		// The alarm is made to play first, to show that the right code also silences it.
		shake(20f, 0f, 9.8f);
		idle(200);
		fill(dialog, new String[] {"1234"}, R.id.passwordAlarm, R.id.btnOkAlarm);
		assertTrue(visible(R.id.btnActive));
		assertFalse(listening());
		assertFalse(activity.alert.isPlaying());
		assertFalse(dialog.isShowing());

		click(R.id.btnActive);
		click(R.id.btnDeactive);
		dialog = ShadowDialog.getLatestDialog();
		// Cancelling the code dialog leaves the alarm armed.
		dialog.findViewById(R.id.btnCancelAlarm).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(visible(R.id.btnDeactive));
	}

	@Test
	public void backExitsAtOnceWithNoCode() {
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWithACodeAsksForItToExit() {
		storeCode("1234");
		click(R.id.btnActive);
		shake(20f, 0f, 9.8f);
		idle(200);
		activity.onBackPressed();
		Dialog dialog = dialog(R.string.enter_your_code_to_exit);
		dialog.findViewById(R.id.btnCancel).performClick();
		assertFalse(dialog.isShowing());
		boolean on = visible(R.id.imageOn);
		idle(400);
		assertEquals(on, visible(R.id.imageOn));
		// A fresh shake still flips the image within 200 ms after the exit dialog is cancelled.
		shake(20f, 0f, 9.8f);
		idle(200);
		assertNotEquals(on, visible(R.id.imageOn));

		activity.onBackPressed();
		dialog = ShadowDialog.getLatestDialog();
		fill(dialog, new String[] {"9999"}, R.id.passwordExit, R.id.btnOk);
		assertToast("Incorrect Code");
		assertFalse(activity.isFinishing());
		fill(dialog, new String[] {"1234"}, R.id.passwordExit, R.id.btnOk);
		assertTrue(activity.isFinishing());
		// Tearing down the finished activity must drop the sensor listener, leave the wake lock
		// released and stop the player.
		controller.pause().stop().destroy();
		assertFalse(listening());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(activity.alert.isPlaying());
	}

	@Test
	public void armedScreenKeepsWatchingWhenPausedOrTurnedOff() {
		click(R.id.btnActive);
		// While armed, pausing keeps the sensor listener and holds a wake lock, and resuming
		// releases that lock.
		controller.pause();
		assertTrue(listening());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Removing the listener by hand makes the screen-off broadcast the only way it can return.
		sensorManager.unregisterListener(activity);
		screenOff();
		assertTrue(listening());
	}

	@Test
	public void backTwiceAfterPauseDoesNotUnregisterTheReceiverTwice() {
		click(R.id.btnActive);
		controller.pause().resume();
		storeCode("1234");

		// Passes only if neither back press throws; Context.unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		activity.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		activity.onBackPressed();
		dialog(R.string.enter_your_code_to_exit);
	}

	@Test
	public void screenOffAfterDisarmKeepsTheAlarmSilent() {
		click(R.id.btnActive);
		click(R.id.btnDeactive);

		// Once disarmed, a screen-off broadcast must not register the listener again, so a shake
		// stays silent.
		screenOff();
		assertFalse(listening());
		shake(20f, 0f, 9.8f);
		idle(200);
		assertFalse(activity.alert.isPlaying());
	}

	@Test
	public void codeDialogsOpenUnderAThemeWithoutATitleDivider() {
		// Each code dialog must still open and show its title under this platform theme.
		activity.setTheme(android.R.style.Theme_Material);
		storeCode("1234");
		click(R.id.btnKeyCode);
		dialog(R.string.change_your_code);
		click(R.id.btnActive);
		click(R.id.btnDeactive);
		dialog(R.string.enter_your_code);
		activity.onBackPressed();
		dialog(R.string.enter_your_code_to_exit);
	}

	@Test
	public void adsAreRequestedAndAnInterstitialShownOnActivateAndKeyCode() {
		// The banner's ad request was made while the activity was being set up.
		assertNotNull(ShadowAdView.request);
		// With the stub, show() clears loaded and calls onAdClosed at once, and by the time the
		// click returns a new, loaded interstitial must have replaced the shown one.
		for (int button : new int[] {R.id.btnActive, R.id.btnKeyCode}) {
			InterstitialAd shown = activity.interstitial;
			assertTrue(shown.isLoaded());
			click(button);
			assertFalse(shown.isLoaded());
			assertNotSame(shown, activity.interstitial);
			assertTrue(activity.interstitial.isLoaded());
		}
	}
}
