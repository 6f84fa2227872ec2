/*
 * Checks the main list and what its rows open, the options menu as connection and network state
 * change, saving preferences, logging to external storage, the donation screen before connecting,
 * and the widget click screen's toast.
 */
package com.fenvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvalix.stubs.Launcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The main screen, its menu, the preferences, the donation screen and the widget click screen.
 */
public class MainScreenTest extends AppTestBase {

	/**
	 * Class name of the next activity this one started; it throws if none was started.
	 */
	private static String Started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void mainScreenShowsSixRowsOpensStartDlgOnceAboutAndExits() {
		Main main = StartMain();
		ListView list = main.getListView();
		// Six rows: 0 Bluetooth, 1 Wi-Fi, 2 USB, 4 About and 5 Exit, as tapped across these tests.
		assertEquals(6, list.getAdapter().getCount());
		View exit = list.getAdapter().getView(5, null, list);
		assertEquals("Exit", ((TextView) exit.findViewById(R.id.title)).getText().toString());
		assertEquals("Disconnect and exit SMS Control Center", ((TextView) exit.findViewById(R.id.detail)).getText().toString());
		assertEquals(R.drawable.exit2, shadowOf(((ImageView) exit.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, main.findViewById(R.id.ImageConnected).getVisibility());
		// The first Main ever opens StartDlg; the second, in the same test, opens nothing because
		// the first start is remembered.
		assertEquals(StartDlg.class.getName(), Started(main));

		Main again = StartMain();
		assertNull(shadowOf(again).getNextStartedActivity());
		Tap(again, 4);
		assertEquals(AboutDlg.class.getName(), Started(again));
		Tap(again, 5);
		assertTrue(again.isFinishing());
	}

	@Test
	public void cancelledMessageBoxLetsTheNextOneShow() {
		Main main = StartMain();
		Tap(main, 1);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		first.cancel();
		// Idling processes the cancel, after which the next tap shows a fresh box instead of being
		// held back.
		shadowOf(Looper.getMainLooper()).idle();
		Tap(main, 1);
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void exitRowStopsTheReconnectAlarm() {
		theApp.m_bLicenseKeyExist = true;
		theApp.m_settings.m_bReconnectUSB = true;
		Main main = StartMain();
		AlarmManager alarms = (AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE);
		// With a license key and USB reconnect on, starting Main schedules an alarm; Exit must
		// cancel it.
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
		Tap(main, 5);
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	private static Menu OptionsMenu(Main main) {
		// Builds the menu and applies the enabling rules as a real open would, so each call
		// reflects the current state.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void optionsMenuFollowsConnectionAndInternetAccess() throws Exception {
		Main main = StartMain();
		assertTrue(OptionsMenu(main).findItem(R.id.ConnectBT).isEnabled());
		theApp.m_nConnectionStatus = 1;
		theApp.m_nConnectionType = 2;
		Menu menu = OptionsMenu(main);
		// While connected with status 1 and type 2, only the Wi-Fi item of these three stays
		// enabled.
		assertTrue(menu.findItem(R.id.ConnectWiFi).isEnabled());
		assertFalse(menu.findItem(R.id.ConnectBT).isEnabled());
		assertFalse(menu.findItem(R.id.ConnectUSB).isEnabled());

		theApp.m_nConnectionStatus = 0;
		((WifiManager) m_app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		shadowOf((ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		// The app notices the network change on its own schedule, so the test waits for the USB
		// item to turn off.
		RunUntil(() -> !OptionsMenu(main).findItem(R.id.ConnectUSB).isEnabled());
		assertFalse(OptionsMenu(main).findItem(R.id.ConnectWiFi).isEnabled());
		assertFalse(OptionsMenu(main).findItem(R.id.ConnectUSB).isEnabled());
	}

	@Test
	public void wifiOnlyDeviceLosingWifiDisablesConnecting() throws Exception {
		Main main = StartMain();
		// No mobile network info means a device without mobile data, so losing Wi-Fi leaves no
		// connection at all.
		shadowOf((ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		((WifiManager) m_app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		RunUntil(() -> !OptionsMenu(main).findItem(R.id.ConnectUSB).isEnabled());
		assertFalse(OptionsMenu(main).findItem(R.id.ConnectUSB).isEnabled());
	}

	@Test
	public void preferencesAreSavedOnReturnAndAnAddressWithoutDotIsQuestioned() {
		Main main = StartMain();
		Launcher.SavePreferences(main, "192168012", "54321");
		// An address with no dot only draws a warning; the values are saved anyway.
		assertEquals("Invalid Ip-address format. IP addresses are normally expressed in dotted-decimal format, with four numbers separated by periods, such as 192.168.0.12", LastMessage());
		Settings saved = new Settings();
		saved.ReadSettings(m_app);
		assertEquals("192168012", saved.m_sWifiAddress);
		assertEquals("54321", saved.m_sConnectionCode);
	}

	@Test
	public void loggingNeedsWritableStorageAndWritesTimestampedLines() throws Exception {
		Main main = StartMain();
		PreferenceManager.getDefaultSharedPreferences(m_app).edit().putBoolean("enable_logging", true).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Launcher.SavePreferences(main, "127.0.0.1", "54321");
		// With storage removed, turning logging on is refused with a message.
		assertEquals("SDCARD is not available. Please unmount the disc to enable logging.", LastMessage());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		theApp.m_log.LogString("Hello log");
		String sLog = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "SMS Control center/log.txt").toPath()));
		// Each line is a yyyy-MM-dd HH:mm:ss timestamp, a space, the text and CRLF.
		assertTrue(sLog, sLog.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Hello log\r\n"));
		// Switched off so later tests do not write to the log.
		theApp.m_settings.m_bLoggingEnabled = false;
	}

	@Test
	public void donationScreenComesBeforeConnectingAndContinuesAfterCountdown() {
		// A user who has connected before sees the donation screen first, and nothing connects
		// yet.
		theApp.m_settings.m_bNotBeenConnected = false;
		Main main = StartMain();
		Tap(main, 2);
		Intent donate = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(InternetCheckDlg.class.getName(), donate.getComponent().getClassName());
		assertEquals(0, theApp.m_nConnectionStatus);

		InternetCheckDlg dialog = Robolectric.buildActivity(InternetCheckDlg.class, donate).setup().get();
		Button next = (Button) dialog.findViewById(R.id.Button01);
		// The button counts down from 4 and stays disabled until the countdown ends after 4 s.
		assertEquals("Continue (4)", next.getText().toString());
		assertFalse(next.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(next.isEnabled());
		next.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		// Handing RESULT_OK back to Main resumes the connect it postponed.
		shadowOf(main).receiveResult(donate, Activity.RESULT_OK, null);
		assertEquals("Connecting...", Status(main));
	}

	@Test
	public void widgetClickScreenShowsItsToast() {
		Robolectric.buildActivity(WidgetClick.class).setup();
		// Starting the screen alone is enough for this toast to show.
		assertEquals("hej", ShadowToast.getTextOfLatestToast());
	}
}
