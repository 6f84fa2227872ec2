/*
 * Handles taps on the USB SMS widget. onReceive parses the widget id from the broadcast action,
 * then either stops a running CommunicationService or starts it with the USB connection type,
 * ignoring taps while a start is under way. After a start, CheckUSB polls the shared status in
 * theApp once per second, and the Handler built by createUIHandler updates that status from Wi-Fi
 * state messages. A failed or dropped attempt ends through SetDisConnected, which also clears the
 * starting flag.
 */
package com.fenvalix;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class SCCWidgetUSB extends AppWidgetProvider {
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	public static String ACTION_WIDGET_DIALOG = "ActionReceiverDlg";

    private Context m_context;
    
    private Handler m_handlerWifiTimer = new Handler();
    int m_nConnectWifi;
    
    // Polls the connection status once per second and gives up after 8 tries
    private Runnable CheckUSB = new Runnable()
    {
        public void run()   
        {
        	String sCheck = String.format("check:%d", theApp.m_nConnectionStatus);
            theApp.m_log.LogString(sCheck);
            if (theApp.m_nConnectionStatus != theApp.CONNECTION_CONNECTED){
            	m_nConnectWifi++;
            	if (m_nConnectWifi < 8){
            		m_handlerWifiTimer.postDelayed(CheckUSB, 1000);
            	} else {
            		// MsgBox runs before SetDisConnected because SetDisConnected clears
            		// m_bWidgetStarting, which MsgBox needs in order to show the toast; an already
            		// disconnected status means the handler ended the attempt.
            		if (theApp.m_nConnectionStatus != theApp.CONNECTION_DISCONNECTED){
                		MsgBox("Failed to connect to desktop. Please make sure SMS Control Center is running on the desktop and the connection code match.", Toast.LENGTH_LONG);
            			SetDisConnected();
            		}
            	}
            }
        } 
     };

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		theApp.m_log.LogString("update SCCWidgetUSB");		

		int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			String titlePrefix = "SCC";

			theApp.m_log.LogString(String.format("update usb %d", appWidgetId));		
			updateAppWidget(context, appWidgetManager, appWidgetId, titlePrefix);
		}
	}
	
	private void MsgBox(String sMsgText, int nLength){
		theApp.m_log.LogString(sMsgText);
		if (theApp.m_bWidgetStarting){
			Toast.makeText(m_context, sMsgText, nLength).show();
		}
	}

	/**
	 * Besides tearing down the Wi-Fi sockets or the service, this clears m_bWidgetStarting so the
	 * next tap can start again; it does nothing unless a widget tap set m_bWidgetRunning.
	 */
	private void SetDisConnected(){
		if (theApp.m_bWidgetRunning){
			theApp.m_nConnectionStatus = theApp.CONNECTION_DISCONNECTED;
			if (theApp.m_bServiceStarted == false){
				theApp.wifi.StopAll();
			}else{
				ShutdownService(m_context);
			}
			theApp.m_bWidgetStarting = false;
			theApp.m_nConnectionStatus = theApp.CONNECTION_DISCONNECTED;
		}		
	}
	
  	private void createUIHandler() {
		// USB progress is reported with the same Wi-Fi state codes, so only WIFI_STATE_CHANGE
		// messages are handled; storing the handler in theApp lets other components post to it.
		theApp.m_msgHandlerWidget = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case theApp.WIFI_STATE_CHANGE:
					switch (msg.arg1) {
					case SMSWiFi.STATE_CONNECTED:
						// Connected is recorded directly, without the m_bWidgetRunning check that
						// SetDisConnected applies.
						theApp.m_nConnectionStatus = theApp.CONNECTION_CONNECTED;
						break;
					case SMSWiFi.STATE_CONNECTING:
						theApp.m_nConnectionStatus = theApp.CONNECTION_CONNECTING;
						MsgBox("Connecting...", Toast.LENGTH_SHORT);
						break;
					case SMSWiFi.STATE_NONE:
						SetDisConnected();
						break;
					}
					break;
				}
			}
		};
	}
  	
	/**
	 * Marks the type as USB, starts CommunicationService and sets the status to connecting before
	 * arming the poll. It returns 0 in every path, so the starting flag set in onReceive is
	 * cleared only through SetDisConnected.
	 */
	private int StartUSBConnection(Context context) {
		theApp.m_nConnectionType = theApp.CONNECTED_USB;

		context.startService(new Intent(context, CommunicationService.class));
		
		theApp.m_nConnectionStatus = theApp.CONNECTION_CONNECTING;

		// Removing pending rounds first keeps one poll chain running.
		m_handlerWifiTimer.removeCallbacks(CheckUSB);
		m_handlerWifiTimer.postDelayed(CheckUSB, 1000);
		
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
				theApp.m_log.LogString("Connecting USB");
				String sMsg = "Connecting USB...";
				theApp.m_bWidgetRunning = true;
				
				// Parsed the same way as the BT widget: "ActionReceiverWidget 3" leaves " 3",
				// which is trimmed and parsed to 3; a bad id stays 0.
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
	            
	            // A tap while the service runs stops it; a tap during a start is ignored.
	            if (theApp.m_bServiceStarted){
	            	ShutdownService(context);
	            	return;
	            } else {
	            	if (theApp.m_bWidgetStarting){
	            		return;
	            	}else{
		            	theApp.m_nConnectedWith = theApp.CONNECTED_WIDGET;
		            	// m_context must be set before the handler exists, since MsgBox and
		            	// SetDisConnected use it when messages arrive.
		            	m_context = context;
		            	
		            	int nResult;
		            	
		            	createUIHandler();
		            	
		            	theApp.m_bWidgetStarting = true;

						nResult = StartUSBConnection(context);
	    				
	    				// sMsg is fixed in this path, so the toast always announces the USB
	    				// attempt.
	    				if (sMsg.length() > 0){
		    				Toast.makeText(context, sMsg, Toast.LENGTH_SHORT).show();
		    			}
	    				if (nResult != 0){
	    					theApp.m_bWidgetStarting = false;
	    				}	            			
	            	}
	            }
				
			}
		}
		// Passing the broadcast on lets AppWidgetProvider route standard widget actions to
		// onUpdate.
		super.onReceive(context, intent);
	}

	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, String titlePrefix) {

		// The id in the action gives each widget its own PendingIntent despite the shared request
		// code 0. Both providers use the same prefix, but the explicit target class keeps taps on
		// each widget type apart.
		String sAction = String.format("%s %d", SCCWidgetUSB.ACTION_WIDGET_RECEIVER, appWidgetId);

		Intent active = new Intent(context, SCCWidgetUSB.class);
		active.setAction(sAction);

		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);

		// This RemoteViews object is shared by all USB widgets and is rewritten for each id before
		// it is sent.
		theApp.widget_views_usb.setOnClickPendingIntent(R.id.ImageView01, actionPendingIntent);
		theApp.m_bIsWidgetInstalled = true;

		// Tell the AppWidgetManager to perform an update on the current app
		// widget
		theApp.widget_views_usb.setTextViewText(R.id.TextView01, "SMS USB");
		if (theApp.m_settings.ReadWidgetSettings(context, appWidgetId)){
			theApp.widget_views_usb.setTextViewText(R.id.TextView01, theApp.m_settings.m_sWidgetName);
		}

		appWidgetManager.updateAppWidget(appWidgetId,
				theApp.widget_views_usb);

	}
}
