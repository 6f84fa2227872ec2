/*
 * Handles taps on the Bluetooth/Wi-Fi SMS widget, where each tap arrives as a broadcast whose
 * action carries the widget id. onReceive either stops a running CommunicationService or, when no
 * start is under way, starts a connection of the type stored in that widget's settings. A
 * Bluetooth start launches the service directly. A Wi-Fi start sends a UDP request and then polls
 * the shared status once per second through CheckWifi. Progress comes back as messages on the
 * Handler that createUIHandler stores in theApp; these update the status and start the service
 * once Wi-Fi reports connected.
 */
package com.fenvalix;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class SCCWidgetBT extends AppWidgetProvider {

	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	public static String ACTION_WIDGET_DIALOG = "ActionReceiverDlg";

	private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Set by onReceive before a start; MsgBox and SetDisConnected use it later from the handler
     * and the poll, so it must be assigned before any reply can arrive.
     */
    private Context m_context;
    
    private Handler m_handlerWifiTimer = new Handler();
    /**
     * Counts CheckWifi rounds; InitializeWiFiConnection resets it to 0 before posting the first
     * round.
     */
    int m_nConnectWifi;
    
    // Polls the connection status once per second and gives up after 8 tries
    private Runnable CheckWifi = new Runnable()
    {
        public void run()   
        {
        	String sCheck = String.format("check:%d", theApp.m_nConnectionStatus);
            theApp.m_log.LogString(sCheck);
            // A connected status ends the chain simply by not reposting. Otherwise the runs at
            // about 1 s through 8 s raise the counter from 1 to 8, and on the eighth run 8 < 8
            // fails, so the attempt is abandoned.
            if (theApp.m_nConnectionStatus != theApp.CONNECTION_CONNECTED){
            	m_nConnectWifi++;
            	if (m_nConnectWifi < 8){
            		m_handlerWifiTimer.postDelayed(CheckWifi, 1000);
            	} else {
            		if (theApp.m_nConnectionStatus != theApp.CONNECTION_DISCONNECTED){
                		// MsgBox must run before m_bWidgetStarting is cleared below, since it only
                		// shows a toast while that flag is set. A status already at disconnected
                		// means the handler's SetDisConnected handled it, so the toast and StopAll
                		// are skipped.
                		MsgBox("Failed to connect to desktop. Please make sure SMS Control Center is running on the desktop and the connection code match.", Toast.LENGTH_LONG);
                		theApp.wifi.StopAll();
            			theApp.m_nConnectionStatus = theApp.CONNECTION_DISCONNECTED;
            		}
            		// Either way the attempt is over, so the next tap can start again.
            		theApp.m_bWidgetStarting = false;
            	}
            }
        } 
     };

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		theApp.m_log.LogString("update bt");		

		int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			String titlePrefix = "SCC";

			theApp.m_log.LogString(String.format("update bt %d", appWidgetId));		
			updateAppWidget(context, appWidgetManager, appWidgetId, titlePrefix);
		}
	}

	/**
	 * Returns 0 after starting CommunicationService with the saved address, -1 when there is no
	 * adapter or it is off, and -2 when no address is saved; onReceive maps the negative codes to
	 * toast texts. The connection type is set to Bluetooth before any check.
	 */
	private int InitializeBluetoothConnection(Context context) {
		theApp.m_nConnectionType = theApp.CONNECTED_BT;

		if (theApp.m_bluetoothAdapter == null) {
			theApp.m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// No adapter on this device is treated like Bluetooth being disabled
		if (theApp.m_bluetoothAdapter == null || !theApp.m_bluetoothAdapter.isEnabled()) {
			return -1;
		} else {

			if (theApp.m_settings.m_sBtAddress.length() > 0) {
				theApp.m_btAddress = theApp.m_settings.m_sBtAddress;

				context.startService(new Intent(context, CommunicationService.class));
				return 0;
			} else {
				return -2;
			}
		}
	}
	
	/**
	 * Always logs, but shows a toast only during a widget-started attempt, so status messages
	 * arriving after the start has ended stay silent.
	 */
	private void MsgBox(String sMsgText, int nLength){
		theApp.m_log.LogString(sMsgText);
		if (theApp.m_bWidgetStarting){
			Toast.makeText(m_context, sMsgText, nLength).show();
		}
	}
	
	/**
	 * Ignored unless a widget tap has set m_bWidgetRunning; stamps m_liLastCommand with the
	 * current time and records the link type, Bluetooth when bBT is true.
	 */
	private void SetConnected(boolean bBT){
		if (theApp.m_bWidgetRunning){
			theApp.m_liLastCommand = System.currentTimeMillis();
			theApp.m_nConnectionStatus = theApp.CONNECTION_CONNECTED;
			theApp.m_nConnectionType = bBT ? theApp.CONNECTED_BT : theApp.CONNECTED_WIFI;
		}
	}

	/**
	 * Tears down whichever layer is active: only the Wi-Fi sockets when the service never started,
	 * otherwise the service itself.
	 */
	private void SetDisConnected(){
		if (theApp.m_bWidgetRunning){
			theApp.m_nConnectionStatus = theApp.CONNECTION_DISCONNECTED;
			if (theApp.m_bServiceStarted == false){
				theApp.wifi.StopAll();
			}else{
				ShutdownService(m_context);
			}
		}		
	}
	
  	private void createUIHandler() {
		// Stored in theApp so the Bluetooth service and SMSWiFi can post to it; a no-argument
		// Handler binds to the looper of the thread running onReceive, so its callbacks run on
		// that thread.
		theApp.m_msgHandlerWidget = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case theApp.MESSAGE_STATE_CHANGE:
					theApp.m_log.LogString(String.format("MESSAGE_STATE_CHANGE %d", msg.arg1));
					// Only arg1 values -1, 0, 2 and 3 are acted on; any other value is logged and
					// ignored.
					switch (msg.arg1) {
					case -1:
						String sErrMsg = "Connection to desktop failed. Please check that SMS Control Center is running on the desktop. ";
						// The service's own error text is appended when it left one.
						if (BluetoothService.m_sErrorMsg.length() > 0) {
							sErrMsg += BluetoothService.m_sErrorMsg;
						}
						MsgBox(sErrMsg, Toast.LENGTH_SHORT);
						SetDisConnected();
						break;
					case 0:
						SetDisConnected();
						break;
					case 2:
						theApp.m_nConnectionStatus = theApp.CONNECTION_CONNECTING;
						break;
					case 3:
						SetConnected(true);
						break;
					}
					break;

				case theApp.WIFI_STATE_CHANGE:
					switch (msg.arg1) {
					case SMSWiFi.STATE_NONE:
						SetDisConnected();
						break;
					case SMSWiFi.STATE_CONNECTING:
						theApp.m_nConnectionStatus = theApp.CONNECTION_CONNECTING;
						MsgBox("Connecting...", Toast.LENGTH_SHORT);
						break;
					case SMSWiFi.STATE_CONNECTED:
						SetConnected(false);
						// Only a start begun from the widget goes on to launch the service once
						// SMSWiFi reports connected.
						if (theApp.m_bWidgetStarting) {
							m_context.startService(new Intent(m_context, CommunicationService.class));
						}
						break;
					}
					break;
				}
			}

		};

	}
  	
	/**
	 * Returns -1 when Wi-Fi is off, -3 when SendUDP fails, and otherwise 0 after arming CheckWifi.
	 * The reply comes through m_msgHandlerWidget, so createUIHandler must have run first.
	 */
	private int InitializeWiFiConnection(Context context) {
		WifiManager mainWifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		theApp.wifi.StopAll(); //Old sockets or receivers...
		if (!mainWifi.isWifiEnabled()){
			return -1;
		}else{
			m_nConnectWifi = 0;
			if (theApp.wifi.SendUDP(theApp.m_msgHandlerWidget, theApp.m_settings.m_sWifiAddress)) {
				// Removing pending rounds first keeps a single poll chain, so two chains cannot
				// advance the shared counter twice per second.
				m_handlerWifiTimer.removeCallbacks(CheckWifi);
				m_handlerWifiTimer.postDelayed(CheckWifi, 1000);
			} else {
				return -3;
			}
		}
		
		return 0;
	}
	
	private void ShutdownService(Context context){
		context.stopService(new Intent(context, CommunicationService.class));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String sTestAction = intent.getAction();
		
		theApp.m_log.LogString("onReceive:" + sTestAction);

		if (sTestAction != null){
			if (sTestAction.startsWith(ACTION_WIDGET_RECEIVER)) {
				int appWidgetId = 0;
				String sMsg = "Connecting BT...";

				theApp.m_bWidgetRunning = true;
				// The action is the prefix, a space and the id: "ActionReceiverWidget 5" leaves "
				// 5", which is trimmed to "5" and parsed to 5; an unparsable id leaves 0.
				String strID = sTestAction.substring(ACTION_WIDGET_RECEIVER.length());			
				String sWidgetId = strID.trim();
				try{
					appWidgetId = Integer.valueOf(sWidgetId);
				}catch(NumberFormatException nfe){};
				
				if (theApp.m_settings.ReadWidgetSettings(context, appWidgetId) == false){
					Toast.makeText(context, "Error reading widget-settings", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (theApp.m_nConnectionStatus == theApp.CONNECTION_CONNECTING){
					//Yikes, we are started already
					return;
				}
	            
	            // While the service runs, a tap acts as a stop toggle; a start already flagged by
	            // m_bWidgetStarting is ignored so taps cannot overlap.
	            if (theApp.m_bServiceStarted){
	            	ShutdownService(context);
	            	return;
	            } else {
	            	if (theApp.m_bWidgetStarting){
	            		return;
	            	}else{
		            	theApp.m_nConnectedWith = theApp.CONNECTED_WIDGET;
		            	// m_context and the handler are set before the flag and before any
		            	// connection call, because replies can arrive through them during the
		            	// start.
		            	m_context = context;
		            	
		            	int nResult;
		            	
		            	createUIHandler();
		            	
		            	theApp.m_bWidgetStarting = true;

		            	if (theApp.m_settings.m_nWidgetType == theApp.WIDGETTYPE_BT) {
							nResult = InitializeBluetoothConnection(context);
	    					switch (nResult){
	    					case -1:
	    						sMsg= "Bluetooth is not enabled.";
	    						break;
	    					case -2:
	    						sMsg= "Bluetooth address is not configurated";
	    						break;
	    					}
		            	}else {
		            		sMsg = "Connecting Wi-Fi...";
							nResult = InitializeWiFiConnection(context);
	    					switch (nResult){
	    					case -1:
	    						sMsg= "Wi-Fi is not enabled.";
	    						break;
	    					case -2:
	    						sMsg= "Please enter a Connection Code in settings.";
	    						break;
	    					case -3:
	    						sMsg= "Error initiating Communication with desktop.";
	    						break;
	    					}
		            	}
	    				
	    				if (sMsg.length() > 0){
		    				Toast.makeText(context, sMsg, Toast.LENGTH_SHORT).show();
		    			}
	    				// A failed start clears the flag at once so the next tap can retry; a
	    				// successful one stays flagged, which keeps MsgBox toasts on and blocks
	    				// new starts.
	    				if (nResult != 0){
	    					theApp.m_bWidgetStarting = false;
	    				}	            			
	            	}
	            }
				
			}
		}
		// Passing every broadcast on lets AppWidgetProvider dispatch the standard widget actions,
		// such as updates that reach onUpdate.
		super.onReceive(context, intent);
	}

	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, String titlePrefix) {

		// Embedding the id makes each widget's action distinct. PendingIntent matching compares
		// actions, so the shared request code 0 still yields one PendingIntent per widget rather
		// than every widget reusing the first.
		String sAction = String.format("%s %d", SCCWidgetBT.ACTION_WIDGET_RECEIVER, appWidgetId);

		Intent active = new Intent(context, SCCWidgetBT.class);
		active.setAction(sAction);

		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);

		// This RemoteViews object in theApp is shared by all BT widgets and is rewritten for each
		// id before updateAppWidget sends it.
		theApp.widget_views_bt.setOnClickPendingIntent(R.id.ImageView01, actionPendingIntent);
		theApp.m_bIsWidgetInstalled = true;

		// Tell the AppWidgetManager to perform an update on the current app
		// widget
		theApp.widget_views_bt.setTextViewText(R.id.TextView01, "SMS BT");
		// The fixed title stays when the widget's settings cannot be read.
		if (theApp.m_settings.ReadWidgetSettings(context, appWidgetId)){
			theApp.widget_views_bt.setTextViewText(R.id.TextView01, theApp.m_settings.m_sWidgetName);
		}

		appWidgetManager.updateAppWidget(appWidgetId,
				theApp.widget_views_bt);

	}
}
