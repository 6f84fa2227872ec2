/*
 * Runs the app under Robolectric as a JUnit test, opening screens, starting the service and
 * answering the radio itself instead of leaving that to Android.
 */
package com.fenvalix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvalix.CommunicationService;
import com.fenvalix.DeviceListActivity;
import com.fenvalix.Main;
import com.fenvalix.Preferences;
import com.fenvalix.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

/**
 * The app's start. Robolectric is the app's host here, and this stands for the phone's launcher:
 * it registers the stand-ins for the contacts provider and the SMS store, starts Main, stores the
 * Wi-Fi address and connection code it is given as the Preferences screen saves them, taps the
 * main-screen row it is given (0 Bluetooth, 1 Wi-Fi, 2 USB, 3 Preferences, 4 About, 5 Exit), keeps
 * the main looper running for the seconds it is given and prints each change of the status label,
 * each message box and each screen that the app opens with its texts. Meanwhile it stands for the
 * radio, which sends the app's SMS. For Bluetooth it pairs the desktop, picks it in the device
 * list and runs the desktop's session of Desktop.java on its end of the RFCOMM link, with this
 * program's input.
 *
 * mvn -q process-test-classes exec:exec@start -Dstart.args="ROW SECONDS [WIFI_ADDRESS CODE]"
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		for(Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	public static void RegisterStandIns() {
		Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(SmsStubProvider.class, "sms");
	}

	private static ServiceController<CommunicationService> s_service;

	/**
	 * Runs the main looper for nMs of real time, its clock kept with the real one, and starts and
	 * stops CommunicationService as Android does when the app asks for it.
	 */
	public static void Run(long nMs) throws InterruptedException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		long nEnd = System.currentTimeMillis() + nMs;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent start = app.getNextStartedService();
			if(start != null) {
				if(s_service == null)
					s_service = Robolectric.buildService(CommunicationService.class, start).create();
				// Every start is delivered with start id 1, unlike Android, which gives each start
				// request a new id.
				s_service.startCommand(0, 1);
			}
			if(app.getNextStoppedService() != null && s_service != null) {
				s_service.destroy();
				s_service = null;
			}
			Thread.sleep(20);
		} while(System.currentTimeMillis() < nEnd);
	}

	/**
	 * Stands for the phone's radio: each message the app hands it is sent and delivered, and
	 * reported so.
	 */
	private static void Radio() throws PendingIntent.CanceledException {
		ShadowSmsManager radio = shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()));
		ShadowSmsManager.TextMultipartParams message = radio.getLastSentMultipartTextMessageParams();
		if(message != null) {
			radio.clearLastSentMultipartTextMessageParams();
			// Every part is reported sent and delivered with RESULT_OK, all at once. The delivery
			// intents carry no extras, whereas Android adds the status report's raw "pdu" to them.
			for(PendingIntent report : message.getSentIntents())
				report.send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
			for(PendingIntent report : message.getDeliveryIntents())
				report.send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
		}
	}

	/**
	 * Opens Preferences from the main screen's row, enters the Wi-Fi address and connection code
	 * there and goes back to Main, as the user does.
	 */
	public static void SavePreferences(Main main, String sAddress, String sCode) {
		shadowOf(main.getListView()).performItemClick(3);
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		Preferences preferences = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		((EditTextPreference) preferences.findPreference("wifi_preference")).setText(sAddress);
		((EditTextPreference) preferences.findPreference("wifi_code")).setText(sCode);
		preferences.finish();
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
	}

	/**
	 * Turns Bluetooth on with the desktop paired, and gives the desktop's end of the RFCOMM link
	 * that the app will open to it.
	 */
	public static BluetoothSocket PairDesktop() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice desktop = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(desktop).setName("Desktop");
		shadowOf(adapter).setBondedDevices(Collections.singleton(desktop));
		return desktop.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/**
	 * Shows the device list that the app has started for a result, picks the first paired device
	 * as the user does and hands the result back. Returns the list, or null when the app started
	 * no device list.
	 */
	public static DeviceListActivity PickDevice(Activity activity) {
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		if(pick == null || !pick.intent.getComponent().getClassName().equals(DeviceListActivity.class.getName()))
			return null;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
		shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
		shadowOf(activity).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		return list;
	}

	/**
	 * Opens each screen that the app has started for a result, as Android does, and prints it
	 * with the texts it shows; a request without a screen is printed by its action. Nothing is
	 * pressed there, and the screens stay open.
	 */
	public static void ShowScreens(Activity activity) throws ClassNotFoundException {
		ShadowActivity.IntentForResult started;
		while((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			if(started.intent.getComponent() == null) {
				System.out.println("Request: " + started.intent.getAction());
				continue;
			}
			Class<? extends Activity> screen = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
			View content = Robolectric.buildActivity(screen, started.intent).setup().get().getWindow().getDecorView();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			System.out.println("Screen: " + screen.getSimpleName());
			PrintTexts(content);
		}
	}

	private static void PrintTexts(View view) {
		if(view.getVisibility() != View.VISIBLE)
			return;
		if(view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		else if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				PrintTexts(((ViewGroup) view).getChildAt(i));
	}

	@Test
	public void Start() throws Exception {
		String[] args = System.getProperty("start.args", "").trim().split("\\s+");
		RegisterStandIns();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ShowScreens(main);
		if(args.length >= 4)
			SavePreferences(main, args[2], args[3]);
		TextView status = (TextView) main.findViewById(R.id.labelStatus);
		String sStatus = "";
		AlertDialog lastDialog = null;
		if(args[0].equals("0")) {
			final BluetoothSocket desktop = PairDesktop();
			new Thread() {
				public void run() {
					try {
						Desktop.Session(shadowOf(desktop).getOutputStreamSink(), shadowOf(desktop).getInputStreamFeeder());
					} catch (Exception e) {
						System.out.println("Desktop: " + e);
					}
				}
			}.start();
		}
		shadowOf(main.getListView()).performItemClick(Integer.parseInt(args[0]));
		if(args[0].equals("0"))
			PickDevice(main);
		long nEnd = System.currentTimeMillis() + 1000L * Integer.parseInt(args[1]);
		while(System.currentTimeMillis() < nEnd) {
			Run(100);
			Radio();
			ShowScreens(main);
			if(!status.getText().toString().equals(sStatus)) {
				sStatus = status.getText().toString();
				System.out.println("Status: " + sStatus);
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if(dialog != null && dialog != lastDialog) {
				lastDialog = dialog;
				System.out.println("Message: " + shadowOf(dialog).getMessage());
			}
		}
	}
}
