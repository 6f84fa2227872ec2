/*
 * App widget whose tap sends a broadcast carrying the widget id in its action string; onReceive
 * parses the id, loads that widget's settings, and either stops a running CommunicationService or
 * starts a Wi-Fi connection with a UDP send. Progress arrives at a handler stored in
 * theApp.m_msgHandlerWidget, which updates the shared status and starts the service once connected
 * while the widget is still starting. CheckWifi polls the status and gives up after about 8
 * seconds. Flags in theApp (m_bWidgetStarting, m_bWidgetRunning) decide whether repeated taps and
 * state messages are acted on, and onUpdate builds the click intent and label for each widget
 * instance.
 */
package com.fenvalix;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Widget that connects to the desktop over Wi-Fi and starts the service.
 */
public class SCCWidget extends AppWidgetProvider {

	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Click actions are this prefix, a space and the widget id, for example "ActionReceiverWidget
	 * 42".
	 */
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	public static String ACTION_WIDGET_DIALOG = "ActionReceiverDlg";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		theApp.m_log.LogString("update wifi");
		
		final int N = appWidgetIds.length;

		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			String titlePrefix = "SCC";

			theApp.m_log.LogString(String.format("update wifi %d", appWidgetId));
			updateAppWidget(context, appWidgetManager, appWidgetId, titlePrefix);
		}
	}
	
	private Context m_context;

	/**
	 * Always logs; a toast is shown only while the widget is starting. A length of 0 equals
	 * Toast.LENGTH_SHORT.
	 */
	private void MsgBox(String sMsg, int nLength) {

		theApp.m_log.LogString(sMsg);
		
		if (theApp.m_bWidgetStarting)
			Toast.makeText(m_context,
				sMsg, nLength).show();
	}
	
	private void SetConnected() {
		
		// State messages change nothing unless a widget tap has set m_bWidgetRunning.
		if (theApp.m_bWidgetRunning)
		{

			theApp.m_liLastCommand = System.currentTimeMillis();
			theApp.m_nConnectionStatus = theApp.CONNECTION_CONNECTED;
			theApp.m_nConnectionType = theApp.CONNECTED_WIFI;
		}
	}

	private void SetDisConnected() {
		
		if (theApp.m_bWidgetRunning)
		{
			theApp.m_nConnectionStatus = theApp.CONNECTION_DISCONNECTED;

			// Without a running service only the Wi-Fi session is ended; otherwise stopping the
			// service ends the connection.
			if (!theApp.m_bServiceStarted) {

				theApp.wifi.StopAll();
				
			} else
				ShutdownService(m_context);
		}
	}

	private void createUIHandler() {
		theApp.m_msgHandlerWidget = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case theApp.MESSAGE_STATE_CHANGE: // Bluetooth state change

					theApp.m_log.LogString(String.format("MESSAGE_STATE_CHANGE %d", msg.arg1));

					switch (msg.arg1) { // Integer ej enum
					case 2: // connecting
						theApp.m_nConnectionStatus = theApp.CONNECTION_CONNECTING;
						break;
					case 0:
						SetDisConnected();
						break;
					case -1: // failed
						String sErrMsg = "Connection to desktop failed. Please check that SMS Control Center is running on the desktop. ";
						if (BluetoothService.m_sErrorMsg.length() > 0) {
							sErrMsg += BluetoothService.m_sErrorMsg;
						}
						MsgBox(sErrMsg, 0);
					}
					break;

				case theApp.WIFI_STATE_CHANGE: // Wi-Fi state change
					switch (msg.arg1) {
					case SMSWiFi.STATE_CONNECTING: // connecting
						theApp.m_nConnectionStatus = theApp.CONNECTION_CONNECTING;
						MsgBox("Connecting...", 0);
						break;
					case SMSWiFi.STATE_CONNECTED: // connected
						SetConnected();

						// A connect that arrives after CheckWifi has given up finds this flag
						// cleared, so no service is started.
						if (theApp.m_bWidgetStarting) {
							m_context.startService(new Intent(m_context,
									CommunicationService.class));
						}

						break;
					case SMSWiFi.STATE_NONE:
						SetDisConnected();
						break;
					}
					break;
				case theApp.CONNECTION_LOST:
					SetDisConnected();
					break;
				}
			}
		};
	}

	private Handler m_handlerWifiTimer = new Handler();

	int m_nConnectWifi;
	
	/**
	 * Polls every 1000 ms; the eighth run gives up, about 1000 + 7 × 1000 = 8000 ms after the UDP
	 * send.
	 */
	private Runnable CheckWifi = new Runnable() {
		public void run() {

			String sCheck = String.format("check:%d", theApp.m_nConnectionStatus);

			theApp.m_log.LogString(sCheck);

			if (theApp.m_nConnectionStatus != theApp.CONNECTION_CONNECTED) {
				m_nConnectWifi++;
				if (m_nConnectWifi < 8) {
					m_handlerWifiTimer
							.postDelayed(CheckWifi, 1000);
				}
				else
				{
					if (theApp.m_nConnectionStatus != theApp.CONNECTION_CONNECTED)
					{
				
						// Shown before m_bWidgetStarting is cleared, since MsgBox suppresses the
						// toast once that flag is false.
						MsgBox("Failed to connect to desktop. Please make sure SMS Control Center is running on the desktop and the connection code match.", Toast.LENGTH_LONG);
						theApp.wifi.StopAll();
						theApp.m_bWidgetStarting = false;
						theApp.m_nConnectionStatus = theApp.CONNECTION_DISCONNECTED;
					}
				}
			}
		}
	};
	
	/**
	 * Returns -1 when Wi-Fi is off, -3 when the UDP send fails, and 0 once the send succeeds and
	 * the first poll is scheduled.
	 */
	private int InitializeWiFiConnection(Context context) {

		theApp.m_log
				.LogString("1");

		final WifiManager mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		theApp.wifi.StopAll();

		if (!mainWifi.isWifiEnabled()) {
			return -1;
		}
		else
		{
			theApp.m_log
				.LogString("2");
			
			m_nConnectWifi = 0;
		
			if (theApp.wifi.SendUDP(theApp.m_msgHandlerWidget,
					theApp.m_settings.m_sWifiAddress)) {
				theApp.m_log.LogString("2.5");
				// Cancels any pending poll so only one chain runs.
				m_handlerWifiTimer.removeCallbacks(CheckWifi);
				m_handlerWifiTimer.postDelayed(CheckWifi, 1000);
			} else {
				return -3;
			}
			
			theApp.m_log
				.LogString("3");
		}

		return 0;
	}

	private void ShutdownService(Context context) {
		context.stopService(new Intent(context,
				CommunicationService.class));
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String sMsg = "Connecting Wi-Fi...";

		String sTestAction = intent.getAction();
		
		theApp.m_log
				.LogString("onReceive:" + sTestAction);

		// A prefix match, since the action also carries the widget id.
		if (sTestAction != null
				&& sTestAction.startsWith(ACTION_WIDGET_RECEIVER)) {

			theApp.m_nConnectionType = theApp.CONNECTED_WIFI;
			theApp.m_bWidgetRunning = true;
			theApp.m_log
			.LogString("1111");

			// The widget id follows the action prefix
			String strID = sTestAction.substring(ACTION_WIDGET_RECEIVER
					.length());
			// Trimming drops the space from the format, so " 42" becomes "42"; a non-numeric id
			// leaves appWidgetId at 0.
			String sId = strID.trim();
			int appWidgetId = 0;

			try {
				appWidgetId = Integer.valueOf(sId);
			} catch (NumberFormatException ex) {

			}

			// Settings are loaded before the checks below so the connect uses this widget's Wi-Fi
			// address.
			if (!theApp.m_settings.ReadWidgetSettings(context, appWidgetId)) {
				Toast.makeText(
						context,
						"Error reading widget-settings", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Already connecting
			if (theApp.m_nConnectionStatus == theApp.CONNECTION_CONNECTING)
			{
				return;
			}
			
			// A tap while the service is running acts as a toggle and stops it.
			if (theApp.m_bServiceStarted) {
				ShutdownService(context);
				return;
			}

			if (theApp.m_bWidgetStarting)
				return;

			theApp.m_nConnectedWith = theApp.CONNECTED_WIDGET;

			m_context = context;

			// A new handler is made on each handled tap and replaces the previous one in theApp.
			createUIHandler();

			// Set before the attempt so a second tap returns early above; cleared again below on
			// failure.
			theApp.m_bWidgetStarting = true;

			int nResult = InitializeWiFiConnection(context);

			switch (nResult) {
			case -1:
				sMsg = "Wi-Fi is not enabled.";
				break;
			case -2:
				sMsg = "Please enter a Connection Code in settings.";
				break;
			case -3:
				sMsg = "Error initiating Communication with desktop.";
				break;
			}

			// Every value sMsg can take is non-empty, so each handled tap shows a toast,
			// "Connecting Wi-Fi..." on success.
			if (sMsg.length() > 0)
				Toast.makeText(context, sMsg, Toast.LENGTH_SHORT).show();
			
			if (nResult != 0)
			{
				theApp.m_bWidgetStarting = false;
			}
		}

		// AppWidgetProvider's own onReceive dispatches the standard widget broadcasts, such as
		// updates to onUpdate.
		super.onReceive(context, intent);

	}

	static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, String titlePrefix) {

		// Build the broadcast intent sent when the widget is clicked
		String sActionText = String.format("%s %d", ACTION_WIDGET_RECEIVER,
				appWidgetId);

		// Each widget's action string differs by id, so intents with the same request code 0 still
		// yield separate PendingIntents.
		Intent intentUpdate = new Intent(context, SCCWidget.class);
		intentUpdate.setAction(sActionText);

		PendingIntent pendingUpdate = PendingIntent.getBroadcast(context, 0, intentUpdate, 0);

		// Attach an on-click intent to the widget image
		theApp.widget_views_wifi.setOnClickPendingIntent(R.id.ImageView01, pendingUpdate);

		theApp.m_bIsWidgetInstalled = true;
		
		// Default label, replaced by the widget's stored name when its settings can be read.
		theApp.widget_views_wifi.setTextViewText(R.id.TextView01, "SMS WiFi");
		
		// Read the settings
		if (theApp.m_settings.ReadWidgetSettings(context, appWidgetId)) {
			theApp.widget_views_wifi.setTextViewText(R.id.TextView01,
					theApp.m_settings.m_sWidgetName);
		}

		// Tell the AppWidgetManager to perform an update on the current app
		// widget
		appWidgetManager.updateAppWidget(appWidgetId, theApp.widget_views_wifi);
	}
}
