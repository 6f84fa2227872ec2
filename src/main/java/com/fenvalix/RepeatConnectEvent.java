/*
 * Re-establishes the desktop link when a broadcast arrives and the shared status in theApp is
 * disconnected, trying USB, then Wi-Fi, then Bluetooth, each gated by a settings flag. Progress
 * comes back as messages to a handler kept in theApp.m_msgHandlerRepeat, which moves the shared
 * status through SetConnected and SetDisConnected and starts or stops CommunicationService. A
 * Wi-Fi attempt is watched by the CheckWifi runnable, which polls the status and falls back to
 * Bluetooth when no connection appears. All state is shared through static theApp fields.
 */
package com.fenvalix;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

public class RepeatConnectEvent extends BroadcastReceiver {

	private Handler m_handlerWifiTimer = new Handler();
	private Context m_context;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		theApp.m_log.LogString(String.format("onReceive::RepeatConnEv m_nConnectionStatus = %d",theApp.m_nConnectionStatus));
		
		// Set on every broadcast, even when the early return below is taken.
		theApp.m_bSilent = true;
		
		// Leaves a connecting or connected link alone; only a disconnected state triggers a retry.
		if (theApp.m_nConnectionStatus != theApp.CONNECTION_DISCONNECTED)
			return;
		
		m_context = context;
		
		// The handler is created once and kept in theApp, so later broadcasts reuse it; its
		// callbacks run on this first instance and use its m_context.
		if (theApp.m_msgHandlerRepeat == null)
			createUIHandler();

		theApp.m_nConnectedWith = theApp.CONNECTED_REPEAT;

		// Try USB first, then Wi-Fi, then Bluetooth
		if (!ReConnectUSB())
		{
			// InitializeUSBConnection always returns 0, so with the USB flag set Wi-Fi and
			// Bluetooth are not tried here; Wi-Fi returns nonzero only when it is disabled.
			if (!ReConnectWiFi())
			{
				ReConnectBT();
			}
		}

	}

	/**
	 * Counts CheckWifi polls; reset to 0 before each attempt.
	 */
	int		m_nConnectWifi;
	
	/**
	 * First run is 1000 ms after the UDP send, then it reposts every 700 ms; the run that raises
	 * the count to 8 gives up, so Bluetooth is tried about 1000 + 7 × 700 = 5900 ms after the
	 * send.
	 */
	private Runnable CheckWifi = new Runnable() {
		public void run() {
			if (theApp.m_nConnectionStatus != theApp.CONNECTION_CONNECTED) {
				m_nConnectWifi++;
				if (m_nConnectWifi < 8) {
					m_handlerWifiTimer
							.postDelayed(CheckWifi, 700);
				}
				else
				{
					if (theApp.m_nConnectionStatus != theApp.CONNECTION_CONNECTED) {
						String sMsg = String.format("CheckWifi:%d", theApp.m_nConnectionStatus);
						theApp.m_log.LogString(sMsg);
						theApp.wifi.StopAll();
						theApp.m_nConnectionStatus = theApp.CONNECTION_DISCONNECTED;
						ReConnectBT();

					}
				}
			}
		}
	};
	
	private void SetConnected(int nConnType) {
		
		// Stamps the current time as the last command time when the link comes up.
		theApp.m_liLastCommand = System.currentTimeMillis();
		theApp.m_nConnectionStatus = theApp.CONNECTION_CONNECTED;
		theApp.m_nConnectionType = nConnType;
		
		try {
			if (theApp.CONNECTED_BT == nConnType)
			{
				theApp.m_log.LogString("RepeatConnectEvent::SetConnected. Kanske st\u00e4nga repeat?");
			}
			
			// The main UI handler may not exist; any exception is swallowed so the status change
			// above still stands.
			if (theApp.m_msgHandler != null)
				theApp.m_msgHandler
					.obtainMessage(theApp.UPDATE_CONNSTATUS,0,-1)
						.sendToTarget();
		} catch (Exception ex) {
		}
	}

	private void SetDisConnected() {
		theApp.m_nConnectionStatus = theApp.CONNECTION_DISCONNECTED;
		theApp.m_log.LogString("RepeatConnectEvent::SetDisConnected. ");
		// Uses m_context, so onReceive must have stored it before any message reaches this path.
		m_context.stopService(new Intent(m_context,
				CommunicationService.class));

		try {
			if (theApp.m_msgHandler != null)
				theApp.m_msgHandler
				.obtainMessage(theApp.CONNECTION_LOST,0,-1)
					.sendToTarget();
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns -1 when the adapter is off, -2 when no reconnect address is set, and 0 after copying
	 * the address into theApp.m_btAddress and starting the service.
	 */
	private int InitializeBluetoothConnection(Context context) {
		
		theApp.m_nConnectionType = theApp.CONNECTED_BT;
		
		if (theApp.m_bluetoothAdapter == null)
			theApp.m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
				// Bluetooth must be on
				if (!theApp.m_bluetoothAdapter.isEnabled()) {
					
					return -1;
				} else {
					if (theApp.m_settings.m_sBtReconnectTo.length() <= 0) {
						return -2;
					} else {
						theApp.m_btAddress = theApp.m_settings.m_sBtReconnectTo;
					}

				}
				
				context.startService(new Intent(context,
						CommunicationService.class));
				
				return 0;
	}

	private void createUIHandler() {
		// The no-argument Handler binds to the looper of the thread running onReceive.
		theApp.m_msgHandlerRepeat = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case theApp.MESSAGE_STATE_CHANGE: // Bluetooth state change

					theApp.m_log.LogString(String.format("MESSAGE_STATE_CHANGE %d", msg.arg1));

					switch (msg.arg1) { // Integer ej enum
					case 3: // connected
						SetConnected(theApp.CONNECTED_BT);
						break;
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
						SetDisConnected();
					}
					break;
				case theApp.WIFI_STATE_CHANGE: // Wi-Fi state change
					switch (msg.arg1) {
					case SMSWiFi.STATE_CONNECTING: // connecting
						theApp.m_nConnectionStatus = theApp.CONNECTION_CONNECTING;
						break;
					case SMSWiFi.STATE_CONNECTED: // connected
						// USB already started the service in InitializeUSBConnection, so only the
						// Wi-Fi case starts it here.
						if (theApp.m_nConnectionType == theApp.CONNECTED_USB)
						{
							SetConnected(theApp.CONNECTED_USB);
						} else {
							SetConnected(theApp.CONNECTED_WIFI);
							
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
	
	private int InitializeWiFiConnection() {

		final WifiManager mainWifi = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
		theApp.m_nConnectionType = theApp.CONNECTED_WIFI;

		// Ends any earlier Wi-Fi session before a new UDP send.
		theApp.wifi.StopAll();

		if (!mainWifi.isWifiEnabled()) {
			return -1;
		} else {
			theApp.m_log.LogString("InitializeWiFiConnection");

			m_nConnectWifi = 0;

			if (theApp.wifi.SendUDP(theApp.m_msgHandlerRepeat,
					theApp.m_settings.m_sWifiAddress)) {
				theApp.m_log.LogString("UDP skickat");
				// Removing pending callbacks keeps a single CheckWifi chain running.
				m_handlerWifiTimer.removeCallbacks(CheckWifi);
				m_handlerWifiTimer.postDelayed(CheckWifi, 1000);
			} else {
				theApp.m_log.LogString("UDP FAILED!");
			}
		}

		// Also returns 0 when the UDP send fails, so onReceive does not go on to Bluetooth in that
		// case.
		return 0;
	}

	private int InitializeUSBConnection(Context context) {

		theApp.m_nConnectionType = theApp.CONNECTED_USB;

		theApp.wifi.StopAll();

		theApp.m_log.LogString("InitializeUSBConnection");

		m_nConnectWifi = 0;

		// The service is started at once; no CheckWifi poll is scheduled for USB.
		context.startService(new Intent(context,
				CommunicationService.class));

		return 0;
	}

	private boolean ReConnectWiFi() {
		if (!theApp.m_settings.m_bReconnectWiFi) 
			return false;

		return (InitializeWiFiConnection() == 0);
	}

	private boolean ReConnectUSB() {
		if (!theApp.m_settings.m_bReconnectUSB) 
			return false;

		return (InitializeUSBConnection(m_context) == 0);
	}
	
	private void ReConnectBT() {

		theApp.m_log.LogString("ReConnectBT IN ");

		// CheckWifi sets the status to disconnected before calling this, so its fallback passes
		// this check.
		if (theApp.m_nConnectionStatus == theApp.CONNECTION_DISCONNECTED) {

			if (theApp.m_settings.m_sBtReconnectTo.length() != 0) {
				theApp.m_log.LogString("ReConnecting: "
						+ theApp.m_settings.m_sBtReconnectTo);
				int nStatus = InitializeBluetoothConnection(m_context);
				if (nStatus != 0) {
					theApp.m_log
							.LogString(String.format("ReConnecting failed: %d",
									nStatus));
				}
			} 
		}

	}
}
