/*
 * Tests what a running link shows and what a licence unlocks. Apps and services are driven through
 * Robolectric controllers and shadows: notifications and widget RemoteViews are inspected, the
 * widget configuration screen and its preferences screen are chained by hand, and widget clicks
 * are sent as broadcasts. Connecting tests use the Desktop and Launcher helpers to stand on the
 * other end of the link and to run the main looper with service starts and stops.
 */
package com.fenvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.fenvalix.stubs.Desktop;
import com.fenvalix.stubs.Launcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * The running link's notification and widget icon, and what a licence opens: the reconnect alarm,
 * widget configuration and widget clicks.
 */
public class WidgetTest extends AppTestBase {

	private List<Notification> Notifications() {
		return shadowOf((NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Inflates the RemoteViews and returns the resource id that ImageView01's drawable was created
	 * from, so it can be compared with R.drawable ids.
	 */
	private int WidgetIcon(RemoteViews views) {
		View widget = views.apply(m_app, null);
		return shadowOf(((ImageView) widget.findViewById(R.id.ImageView01)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void runningLinkShowsNotificationAndWidgetIconOnThenOff() throws Exception {
		Main main = StartMain();
		ConnectUsb(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.ImageConnected).getVisibility());
		// Polled rather than asserted once, because the test waits until exactly one notification
		// exists and its text is "Connected USB".
		RunUntil(() -> Notifications().size() == 1 && "Connected USB".equals(Notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
		assertEquals("Connected USB", Notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.widget_on, WidgetIcon(theApp.widget_views_usb));

		// Row 2 is the USB row. Tapping it while connected disconnects, and Launcher.Run lets the
		// looper and the service stop run before the checks.
		Tap(main, 2);
		Launcher.Run(100);
		assertEquals("Disconnected", Status(main));
		assertEquals(R.drawable.widget_off, WidgetIcon(theApp.widget_views_usb));
		assertEquals(0, Notifications().size());
	}

	@Test
	public void serviceStartedTwiceAndStoppedBeforeConnectingReleasesItsLockAndShowsNothingLater() throws Exception {
		BluetoothSocket desktop = Launcher.PairDesktop();
		// The closed socket and the connect exception make the Bluetooth connect fail, so the
		// service never reaches a connected state.
		desktop.close();
		shadowOf(desktop).setConnectException(new IOException("Desktop not found"));
		theApp.m_msgHandler = null;
		theApp.m_nConnectionType = 1;
		theApp.m_btAddress = "00:11:22:33:44:55";
		theApp.m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		ServiceController<CommunicationService> service = Robolectric.buildService(CommunicationService.class).create().startCommand(0, 1);
		// The lock is taken by the first start, and is captured before the second start so the
		// check below is on that same lock.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// A second start followed by destroy must release the lock only once and leave it unheld,
		// even though it was started twice.
		service.startCommand(0, 2).destroy();
		assertFalse(lock.isHeld());
		// Even with status 1 and two seconds of delayed main-looper work run, the destroyed
		// service must post nothing.
		theApp.m_nConnectionStatus = 1;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, Notifications().size());
	}

	/**
	 * Id of the widget placed by the last Configure call, used later by ClickWidget and
	 * ReadWidgetSettings.
	 */
	int m_nWidget;

	/**
	 * Places a widget, as the home screen does, and fills in one setting on the widget
	 * preferences screen that its configuration screen opens.
	 */
	private <T extends Activity> T Configure(Class<T> screen, Class<? extends AppWidgetProvider> widget, int nLayout, String sKey, String sValue) {
		// The widget id goes to the configuration screen in EXTRA_APPWIDGET_ID, the same way the
		// home screen passes it.
		m_nWidget = shadowOf(AppWidgetManager.getInstance(m_app)).createWidget(widget, nLayout);
		Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_nWidget);
		T configuration = Robolectric.buildActivity(screen, configure).setup().get();
		Intent settings = shadowOf(configuration).getNextStartedActivityForResult().intent;
		// The preferences screen is built from the intent the configuration screen started, so it
		// edits that widget's settings.
		PreferencesWidget preferences = Robolectric.buildActivity(PreferencesWidget.class, settings).setup().get();
		((EditTextPreference) preferences.findPreference(sKey)).setText(sValue);
		// The setting must be written before this result is handed back, so that the configuration
		// screen finds it when it finishes and sets its own result.
		shadowOf(configuration).receiveResult(settings, Activity.RESULT_OK, null);
		return configuration;
	}

	private void ClickWidget(int nWidget) {
		// The action names the widget by appending its id after a space. Idling runs the receiver
		// before the caller checks the toast.
		m_app.sendBroadcast(new Intent(m_app, SCCWidgetUSB.class).setAction(SCCWidgetUSB.ACTION_WIDGET_RECEIVER + " " + nWidget));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void licenceOpensReconnectAlarmWidgetConfigurationAndWidgetClicks() throws Exception {
		theApp.m_bLicenseKeyExist = true;
		theApp.m_settings.m_bReconnectUSB = true;
		StartMain();
		// With a licence and USB reconnect on, starting Main both toasts and schedules an alarm.
		assertEquals("Reconnect is on", ShadowToast.getTextOfLatestToast());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// Firing the alarm's operation and idling should start CommunicationService with
		// connection type 3.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CommunicationService.class.getName(), shadowOf(m_app).getNextStartedService().getComponent().getClassName());
		assertEquals(3, theApp.m_nConnectionType);

		theApp.m_nConnectedWith = 0;
		WidgetConfigureUSB configuration = Configure(WidgetConfigureUSB.class, SCCWidgetUSB.class, R.layout.main_widget_usb, "widget_name_usb", "Desk");
		assertEquals(Activity.RESULT_OK, shadowOf(configuration).getResultCode());

		ClickWidget(m_nWidget);
		assertEquals("Connecting USB...", ShadowToast.getTextOfLatestToast());
		Await(StartDesktop(() -> Desktop.Connect("127.0.0.1", Desktop.COMMAND_PORT, 15000)));
		RunUntil(() -> theApp.m_nConnectionStatus == 1);
		assertTrue(theApp.m_bServiceStarted);
		// A second click on the same widget stops the service. Launcher.Run handles the stop
		// request so m_bServiceStarted is cleared.
		ClickWidget(m_nWidget);
		Launcher.Run(100);
		assertFalse(theApp.m_bServiceStarted);
	}

	@Test
	public void bluetoothWidgetKeepsItsOwnPortAndDevice() throws Exception {
		theApp.m_bLicenseKeyExist = true;
		Launcher.PairDesktop();
		WidgetConfigureBT configuration = Configure(WidgetConfigureBT.class, SCCWidgetBT.class, R.layout.main_widget_bt, "bt_port_widget", "5");
		Launcher.PickDevice(configuration);
		assertEquals(Activity.RESULT_OK, shadowOf(configuration).getResultCode());

		Settings saved = new Settings();
		// Port and device are saved per widget id, separately from the app's own settings.
		assertTrue(saved.ReadWidgetSettings(m_app, m_nWidget));
		assertEquals(5, saved.m_nBtPort);
		assertEquals("00:11:22:33:44:55", saved.m_sBtAddress);
	}

	@Test
	public void withoutLicenceWidgetsAndReconnectAreRefused() {
		theApp.m_settings.m_bReconnectUSB = true;
		StartMain();
		// Without a licence, starting Main with reconnect on schedules no alarm.
		assertNull(shadowOf((AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

		Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		Robolectric.buildActivity(WidgetConfigure.class, configure).setup();
		assertEquals("Widget is only available after donation. Please enter your license key and connect once before installing this widget.", LastMessage());
		// Widget 7 was never configured, so the click finds no saved settings.
		ClickWidget(7);
		assertEquals("Error reading widget-settings", ShadowToast.getTextOfLatestToast());

		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		CheckBoxPreference reconnect = (CheckBoxPreference) preferences.findPreference("reconnect_wifi");
		reconnect.setChecked(true);
		// The checkbox change is refused and undone, and the explanation box is shown.
		assertFalse(reconnect.isChecked());
		assertEquals("This feature is only available after donation. Please enter your license key and connect once before selecting this feature.", LastMessage());
	}
}
