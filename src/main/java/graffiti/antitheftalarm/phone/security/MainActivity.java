/*
 * Turns the phone into a motion alarm. Once armed, any accelerometer reading whose magnitude
 * passes a fixed threshold raises the music volume to its maximum and starts a sound-and-blink
 * loop on the main thread. A user code stored in default shared preferences under "Code" gates
 * disarming and leaving; an empty string there means no code is set, and then both happen without
 * a prompt. Arming registers the sensor listener and a screen-off receiver that re-registers it,
 * and onPause holds a partial wake lock while armed so readings keep arriving with the screen off.
 * Banner and interstitial ads are loaded in onCreate, and an interstitial is shown on arming and
 * when the code dialog opens.
 */
package graffiti.antitheftalarm.phone.security;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity implements SensorEventListener  {

	/**
	 * Used both as the log tag and as the wake lock tag.
	 */
	public static final String TAG = MainActivity.class.getName();
	SensorManager sm;
	Button active, deactive, ok, okAlarm, save, keyCode, mCancelChange, mCancelExit, mCancelAlarm;
	EditText oldPassword, newPassword, confirmNewPassword, passwordExit, passwordAlarm;
	Dialog changeCodeDialog, exitCodeDialog, alarmCodeDialog;
	/**
	 * Null until the first activation; the disarm paths call stop on it and are reached only
	 * through the deactivate button, which activation makes visible.
	 */
	MediaPlayer alert;
	TextView tv;
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Each is 0 or 1. mAlarmStarted is 1 once the alarm loop has run, and is reset on activation and
	 * on back press. mListenerRegistered is 1 while the listener is registered through
	 * registerListener().
	 */
	int  mAlarmStarted = 0, mArmed = 0,mListenerRegistered=0;
	/**
	 * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
	 * registered; set on activation and cleared on back press.
	 */
	boolean mReceiverRegistered = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so posted tasks may change
	 * views.
	 */
	Handler handler = new Handler();
	/**
	 * The current alarm loop task; because each run posts this same field again, removeCallbacks
	 * with it stops the loop.
	 */
	Runnable runnable;
	InterstitialAd interstitial;
	public SharedPreferences preferences;
	SharedPreferences sharedPreferences;
	ImageView imgOn, imgOff;
	/**
	 * Receives only screen-off broadcasts, once activation registers it.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.i(TAG, "onReceive(" + intent + ")");

			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

				// Re-register the sensor listener shortly after the screen turns off, while armed
				Runnable reRegister = new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "Runnable executing.");
						
						// Removing every registration of this listener first leaves exactly one
						// accelerometer registration while armed, and none when disarmed.
						unregisterListener();
						if (mArmed == 1) {
							registerListener();
						}
						System.out.println("broadcast recivr ====================== ");
					}
				};

				// A new Handler here uses the main looper, because onReceive runs on the main
				// thread for a receiver registered without a handler.
				new Handler().postDelayed(reRegister, 500);

			}
		}
	};

	/**
	 * commit writes synchronously; its boolean result is not checked.
	 */
	private void SavePreferences(String key, String value) {
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	private String LoadPreferences(String name) {
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// "1" is returned when the key has never been written, and also for a saved code of 1, so
		// onCreate checks for the key itself.
		return sharedPreferences.getString(name, "1");
	}

	/**
	 * Registers for the default accelerometer at the normal rate; the flag tracks only
	 * registrations made through this method and unregisterListener.
	 */
	private void registerListener() {
		mListenerRegistered =1;
		sm.registerListener(this, sm
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);

	}

	/**
	 * Removes this listener from every sensor, including registrations made directly through sm
	 * elsewhere in the class.
	 */
	private void unregisterListener() {
		mListenerRegistered=0;

		sm.unregisterListener(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		 active = (Button) findViewById(R.id.btnActive);
		deactive = (Button) findViewById(R.id.btnDeactive);
		 keyCode = (Button) findViewById(R.id.btnKeyCode);
		 imgOn = (ImageView) findViewById(R.id.imageOn);
		 imgOff = (ImageView) findViewById(R.id.imageOff);

		 // Fetched here so the sensor methods have a manager before any arming; activation fetches
		 // it again from the application context.
		 sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off; it is taken in onPause
		// while armed and let go in onResume and onDestroy.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

		// Only an absent key is set to "" here, so later reads find a stored value and an empty
		// string means no code has been chosen.
		if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).contains("Code")) {
			SavePreferences("Code", "");
		}
		// Starts loading the first interstitial before any button can ask to show it.
		LoadInterstitials();
		
		AdRequest adRequest = new AdRequest.Builder().build();
	    AdView adView = (AdView) this.findViewById(R.id.adView);
	    adView.loadAd(adRequest);

		active.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View v) {
				// Shows an ad only if one has finished loading; arming goes on either way.
				displayInterstitial();
				active.setVisibility(View.INVISIBLE);
				deactive.setVisibility(View.VISIBLE);
				 mArmed = 1;

				 // The receiver is registered on each activation. onBackPressed unregisters it
				 // while it is registered.
				 registerReceiver(mReceiver, new IntentFilter(
							Intent.ACTION_SCREEN_OFF));
				 // Tells onBackPressed that the receiver can be unregistered.
				 mReceiverRegistered = true;
				 mAlarmStarted = 0;
					sm = (SensorManager) getApplicationContext().getSystemService(
							SENSOR_SERVICE);
					// A new player is created on every activation and is the one the alarm loop
					// starts; the previous one is released.
					if (alert != null) alert.release();
					alert = MediaPlayer.create(MainActivity.this, R.raw.alert);
				sm.registerListener(MainActivity.this,
				        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				        SensorManager.SENSOR_DELAY_NORMAL);
				
				System.out.println("activated...............................");

			}
		});
		deactive.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View v) {
				// With no code set, disarming needs no prompt; otherwise the code dialog runs the
				// same disarm steps on a match.
				if (LoadPreferences("Code").equals("")) {
					 mArmed = 0;
					active.setVisibility(View.VISIBLE);
					deactive.setVisibility(View.INVISIBLE);

					// Removes only the accelerometer registration; the screen-off receiver stays
					// registered, but its delayed task re-registers nothing while mArmed is 0.
					sm.unregisterListener(MainActivity.this,
							sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		     handler.removeCallbacks(runnable);
					// A stopped MediaPlayer cannot start again without being prepared, which is
					// why activation builds a new one.
					alert.stop();
					System.out.println("Deactivae...............................");
				} else {
					dialogAlarmCode();
				}

			}
		});
		keyCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialogChangeCode();
				displayInterstitial();
			}
		});
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	
	

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// The values are in m/s² on three axes, and squaring the magnitude relative to g
			// avoids a square root. At rest, x=0, y=0, z=9.81 gives about 1.0; x=5, y=0, z=9.81
			// gives (25+96.2)/96.2, about 1.26.
			float accelerationSquared = (x * x + y * y + z * z)
				/ (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
		
			System.out.println("event.sensor.getType() == Sensor.TYPE_ACCELEROMETER"+accelerationSquared);
		

		// A squared ratio of 1.195 is a magnitude of about 1.09 g. The x=5 example triggers, while
		// x=3 with z=9.81 gives about 1.09 and does not.
		if (accelerationSquared >= 1.195) {
					
			{
				// Sets maximum music volume with flags 0, so no volume panel is shown. This runs
				// on every reading over the threshold, even while the alarm already plays.
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			    am.setStreamVolume(AudioManager.STREAM_MUSIC,am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
				// Only a reading over the threshold after activation or back press posts a loop;
				// mAlarmStarted is set inside the loop's first run, 200 ms later.
				if (mAlarmStarted != 1) {

					 // Plays the alarm and blinks the indicator images every 200 ms
					 runnable = new Runnable() {
						public void run() {
							// start has no effect while the sound is playing and restarts it once
							// playback has completed, so the sound repeats for as long as the loop
							// runs.
							alert.start();

							mAlarmStarted = 1;
							// Swapping the two images on each run gives a blink with a 400 ms
							// period.
							if(imgOn.getVisibility()==View.INVISIBLE)
							{
								imgOff.setVisibility(View.INVISIBLE);
								imgOn.setVisibility(View.VISIBLE);
							}else{
								imgOff.setVisibility(View.VISIBLE);
								imgOn.setVisibility(View.INVISIBLE);
							}
							
							// Posting the field rather than this keeps removeCallbacks(runnable)
							// able to stop the loop.
							handler.postDelayed(runnable, 200);
						}
					};

					handler.postDelayed(runnable, 200);

				}

			}
			
		}
	}
		
	}
	@Override
	protected void onPause() {
		System.out.println("SLEEP ACTIVTY");
		// While armed, the wake lock keeps the CPU awake once the activity leaves the foreground,
		// and registerListener is called again.
		if (mArmed == 1) {
			registerListener();
			mWakeLock.acquire();
		}		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen is on again, so the wake lock taken in onPause is let go.
		if (mWakeLock.isHeld()) mWakeLock.release();
	}

	@Override
	protected void onDestroy() {
		// Leaving the screen stops watching and lets go of the alarm, player and wake lock.
		handler.removeCallbacks(runnable);
		unregisterListener();
		if (alert != null) alert.release();
		if (mWakeLock.isHeld()) mWakeLock.release();
		super.onDestroy();
	}

	/**
	 * Builds a fresh dialog on each call. With no code stored, the old-code field is hidden and
	 * only the two new fields are checked.
	 */
	private void dialogChangeCode() {
		changeCodeDialog = new Dialog(MainActivity.this);
		changeCodeDialog.setContentView(R.layout.dialog2);

		changeCodeDialog.getWindow().setTitleColor(Color.WHITE);
		// Width and height are in pixels.
		changeCodeDialog.getWindow().setLayout(600, 850);

		// Recolor the system title divider of the dialog
		int dividerId = changeCodeDialog.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null); 
		View divider = changeCodeDialog.findViewById(dividerId);
		// Null when the window has no such divider view, and then the recolor is skipped.
		if (divider != null) divider.setBackgroundColor(Color.rgb(204, 105, 46));
		changeCodeDialog.getWindow().setBackgroundDrawableResource(
				R.drawable.dialogbox_bg_strip);

		oldPassword = (EditText) changeCodeDialog.findViewById(R.id.oldPassword);
		newPassword = (EditText) changeCodeDialog.findViewById(R.id.newPassword1);
		confirmNewPassword = (EditText) changeCodeDialog
				.findViewById(R.id.newPassword2);
		save = (Button) changeCodeDialog.findViewById(R.id.btnsave);
		mCancelChange = (Button) changeCodeDialog.findViewById(R.id.btncancel);

		oldPassword.setTextColor(Color.WHITE);
		newPassword.setTextColor(Color.WHITE);
		confirmNewPassword.setTextColor(Color.WHITE);

		if (LoadPreferences("Code").equals("")) {
			oldPassword.setVisibility(View.INVISIBLE);
			changeCodeDialog.setTitle(R.string.put_your_code);
		} else {
			oldPassword.setVisibility(View.VISIBLE);
			changeCodeDialog.setTitle(R.string.change_your_code);

		}

		mCancelChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				changeCodeDialog.dismiss();
			}
		});

		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (LoadPreferences("Code").equals("")) {
					if (!(newPassword.getText().toString().equals(""))
							&& !(confirmNewPassword.getText().toString()
									.equals(""))) {
						// For a first code, both entries must be non-empty and equal; the
						// confirmed value then becomes the stored code.
						if (newPassword
								.getText()
								.toString()
								.equals(confirmNewPassword.getText()
										.toString())) {
							SavePreferences(
									"Code",
									confirmNewPassword.getText().toString());
							Toast.makeText(getApplicationContext(), "Saved ",
									Toast.LENGTH_SHORT).show();
							changeCodeDialog.dismiss();
						} else if (!newPassword
								.getText()
								.toString()
								.equals(confirmNewPassword.getText().toString())) {
							Toast.makeText(getApplicationContext(),
									"New code is not matching",
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(getApplicationContext(),
								"Fill all the Blanks", Toast.LENGTH_SHORT)
								.show();
					}
				} else if (!(LoadPreferences("Code").equals(""))) {
					// Changing an existing code needs all three fields filled before any
					// comparison is made.
					if (!(oldPassword.getText().toString().equals(""))
							&& !(newPassword.getText().toString().equals(""))
							&& !(confirmNewPassword.getText().toString()
									.equals(""))) {
						// The old code is checked before the match. With stored 1234, old 1111 and
						// new entries 5 and 6, only "Old code is incorrect" is shown.
						if (newPassword
								.getText()
								.toString()
								.equals(confirmNewPassword.getText()
										.toString())
								&& oldPassword.getText().toString()
										.equals(LoadPreferences("Code"))) {
							SavePreferences(
									"Code",
									confirmNewPassword.getText().toString());
							Toast.makeText(getApplicationContext(), "Saved ",
									Toast.LENGTH_SHORT).show();
							changeCodeDialog.dismiss();
						} else if (!oldPassword.getText().toString()
								.equals(LoadPreferences("Code"))) {
							Toast.makeText(getApplicationContext(),
									"Old code is incorrect", Toast.LENGTH_SHORT)
									.show();
						} else if (!newPassword
								.getText()
								.toString()
								.equals(confirmNewPassword.getText().toString())) {
							Toast.makeText(getApplicationContext(),
									"New code is not matching",
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(getApplicationContext(),
								"Fill all the Blanks", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});

		changeCodeDialog.show();

	}

	/**
	 * Shown by onBackPressed when a code is set. A matching entry finishes the activity, and its
	 * onDestroy then releases the player, listener and wake lock.
	 */
	private void dialogExitCode() {
		exitCodeDialog = new Dialog(MainActivity.this);
		exitCodeDialog.setTitle(R.string.enter_your_code_to_exit);
		exitCodeDialog.setContentView(R.layout.dialog_code);
		exitCodeDialog.getWindow().setTitleColor(Color.WHITE);
		exitCodeDialog.getWindow().setLayout(600, 600);
		int dividerId = exitCodeDialog.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null);
		View divider = exitCodeDialog.findViewById(dividerId);
		if (divider != null) divider.setBackgroundColor(Color.rgb(204, 105, 46));
		exitCodeDialog.getWindow().setBackgroundDrawableResource(
				R.drawable.dialogbox_bg_strip);

		passwordExit = (EditText) exitCodeDialog.findViewById(R.id.passwordExit);
		ok = (Button) exitCodeDialog.findViewById(R.id.btnOk);
		mCancelExit = (Button) exitCodeDialog.findViewById(R.id.btnCancel);

		passwordExit.setTextColor(Color.WHITE);

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// This is an exact string match, so leading or trailing spaces count.
				if (LoadPreferences("Code").equals(
						passwordExit.getText().toString())) {
					finish();

				} else {
					Toast.makeText(getApplicationContext(), "Incorrect Code",
							Toast.LENGTH_SHORT).show();

				}

			}
		});

		mCancelExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				exitCodeDialog.dismiss();
			}
		});

		exitCodeDialog.show();

	}

	/**
	 * Shown by the deactivate button when a code is set; on a match it runs the same disarm steps
	 * as the no-code path.
	 */
	private void dialogAlarmCode() {
		alarmCodeDialog = new Dialog(MainActivity.this);
		alarmCodeDialog.setTitle(R.string.enter_your_code);
		alarmCodeDialog.setContentView(R.layout.dialog_alarm);
		alarmCodeDialog.getWindow().setTitleColor(Color.WHITE);
		alarmCodeDialog.getWindow().setLayout(600, 600);
		int dividerId = alarmCodeDialog.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null);
		View divider = alarmCodeDialog.findViewById(dividerId);
		if (divider != null) divider.setBackgroundColor(Color.rgb(204, 105, 46));
		alarmCodeDialog.getWindow().setBackgroundDrawableResource(
				R.drawable.dialogbox_bg_strip);

		passwordAlarm = (EditText) alarmCodeDialog.findViewById(R.id.passwordAlarm);
		okAlarm = (Button) alarmCodeDialog.findViewById(R.id.btnOkAlarm);
		mCancelAlarm = (Button) alarmCodeDialog.findViewById(R.id.btnCancelAlarm);

		passwordAlarm.setTextColor(Color.WHITE);

		okAlarm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (LoadPreferences("Code").equals(
						passwordAlarm.getText().toString())) {
				
					// Clearing mArmed also makes the screen-off receiver's delayed task skip
					// re-registering the listener.
					mArmed = 0;
					active.setVisibility(View.VISIBLE);
					deactive.setVisibility(View.INVISIBLE);

					sm.unregisterListener(MainActivity.this,
							sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
					handler.removeCallbacks(runnable);
					alert.stop();
					System.out.println("Deactivae...............................");

					alarmCodeDialog.dismiss();

				} else {
					Toast.makeText(getApplicationContext(), "Incorrect Code",
							Toast.LENGTH_SHORT).show();

				}

			}
		});

		mCancelAlarm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				alarmCodeDialog.dismiss();
			}
		});

		alarmCodeDialog.show();

	}

	/**
	 * Each call builds a new InterstitialAd and starts loading it. The listener reloads after
	 * every close, so a fresh ad can be ready for the next display.
	 */
	public void LoadInterstitials() 

	{
		interstitial = new InterstitialAd(MainActivity.this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);		
		interstitial.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
				LoadInterstitials();
				super.onAdClosed();

			}

		});

	}

	public void displayInterstitial() {
		// Shows nothing while the ad is still loading or if loading failed.
		if (interstitial.isLoaded()) {
			interstitial.show();

		}
	}
	@Override
	public void onBackPressed() {
		// The alarm loop stops on back press whether or not the exit is later allowed; a later
		// shake starts it again.
		handler.removeCallbacks(runnable);
		mAlarmStarted = 0;
		// The receiver stays unregistered even if the exit dialog is cancelled, until the next
		// activation registers it again.
		if(mReceiverRegistered){
			unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}
		// Without a code, the default back handling finishes the activity; with one, leaving needs
		// the exit dialog.
		if (LoadPreferences("Code").equals(""))
			super.onBackPressed();
		else
			dialogExitCode();

	}

}
