/*
 * Holds process-wide state in static fields that the activities, widget configuration screens and
 * receivers read and write directly. These include settings, the logger, one RemoteViews object
 * per widget type, connection status, handlers and flags. onCreate builds these objects and loads
 * the stored settings. It also starts the connection and internet checkers and registers the
 * SMS-sent and phone-state receivers, so all of these exist before any activity or widget screen
 * touches them.
 */
package com.fenvalix;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

public class theApp extends Application
{
	/**
	 * Message codes; MESSAGE_STATE_CHANGE and the values from 3 to 6 below share the same numeric
	 * range, so each code is distinct within these two blocks.
	 */
	public final static int WIFI_STATE_CHANGE = 2;
	public final static int WIFI_TIMEOUT = 8; 
	public final static int UPDATE_TEXTS = 9;
	public final static int UPDATE_CONNSTATUS = 10;
		
	/**
	 * CONNECTED_ values overlap: 1 is both WIDGET and BT, and 2 is both WIFI and REPEAT, so a
	 * stored value can only be read against the group it was set from.
	 */
	public static final int CONNECTED_MAIN = 0;
	public static final int CONNECTED_WIDGET = 1;
	public static final int CONNECTED_BT = 1;
	public static final int CONNECTED_WIFI = 2;
	public static final int CONNECTED_REPEAT = 2;
	public static final int CONNECTED_USB = 3;
	
	/**
	 * WIDGETTYPE_ values are copied into m_nConfigWidgetType by the configuration screens and then
	 * into m_settings.m_nWidgetType.
	 */
	public final static int WIDGETTYPE_WIFI = 1;
	public final static int WIDGETTYPE_BT = 2;
	public final static int WIDGETTYPE_USB = 3;
	
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int SYNC_INFO = 3;
    public static final int CONNECTION_DISCONNECTED = 0;
    public static final int CONNECTION_CONNECTED = 1;
    public static final int CONNECTION_CONNECTING = 2;
    public static final int CONNECTION_LOST = 4;
    public static final int UPDATE_STATUS = 5;
    public static final int INET_ACCESS_CHANGE = 6; 
	
	public static BluetoothAdapter m_bluetoothAdapter = null; // Local Bluetooth adapter
	public static BluetoothService m_btService = null;
	public static SMSWiFi wifi = new SMSWiFi();
	public static Logging m_log = null;
	public static CallBroadcastReceiver myCallReceiver;
	public static Settings m_settings;	
	public static long m_liLastCommand = 0;
	public static int m_nConnectedWith = CONNECTED_MAIN;
	/**
	 * -1 means no configuration screen has chosen a widget type yet in this process.
	 */
	public static int m_nConfigWidgetType = -1;
	public static boolean m_bLongOperation = false;
	public static boolean m_bLicenseKeyExist = false;
	static String m_sActivityInfo = "";
	public static Generic m_generic;
	static String m_btAddress = "";
	/**
	 * One shared RemoteViews per widget type; every configuration writes its name into the same
	 * object before pushing it to the widget.
	 */
	static RemoteViews widget_views_wifi;
	static RemoteViews widget_views_bt;
	static RemoteViews widget_views_usb;
	public static boolean m_bIs21 = false;
	public static int m_nTotalSMSRecv = 0;
	public static int m_nCountSMSRecv = 0;
	public static boolean m_bSilent = false;
	public static boolean m_bServiceStarted = false;
	public static Handler m_msgHandler;
	public static Handler m_msgHandlerWidget;
	public static Handler m_msgHandlerRepeat;
	public static Main m_activity;	
	public static int m_nConnectionStatus;
	public static int m_nConnectionCount;
	public static int m_nConnectionType;
	public static int m_nSendResult;
	public static boolean m_bWidgetStarting = false;
	public static boolean m_bWidgetRunning = false;
	public static MyIntentReceiver myIntentReceiver;
	public static MyIntentDelivered myIntentDelivered;
	public static boolean m_bAcceptWaiting = false;
	public static InternetChecker m_inetCheck;
	static SmsQueue m_queue = new SmsQueue();
	public static boolean m_bReconnectStarted = false;
	public static boolean m_bIsWidgetInstalled = false;
	ConnectionChecker m_connectionCheck;
	
    @Override
	public void onCreate()
    {
    	m_log = new Logging();
		m_log.Init( this );
		m_generic = new Generic();
		// Settings are read before the rest is set up, so m_settings is loaded before any activity
		// or widget code uses it.
		m_settings = new Settings();
		m_settings.ReadSettings( getBaseContext() );
		
		// Each RemoteViews object is tied to this package name and one widget layout.
		widget_views_wifi = new RemoteViews( "com.fenvalix", R.layout.main_widget_wifi );
		widget_views_usb = new RemoteViews( "com.fenvalix", R.layout.main_widget_usb );
		widget_views_bt = new RemoteViews( "com.fenvalix", R.layout.main_widget_bt );
		
		// This is an exact string match, so "2.1" sets the flag but "2.1.1" or "2.2" do not.
		if( android.os.Build.VERSION.RELEASE.compareTo( "2.1" ) == 0 )
			m_bIs21 = true;		
		
		m_connectionCheck = new ConnectionChecker();
		m_connectionCheck.start();
		
		myIntentReceiver = new MyIntentReceiver();
		myIntentDelivered = new MyIntentDelivered();
		// The sent receiver matches the "SMS_SENT" action string; myIntentDelivered is created
		// here but not registered here.
		registerReceiver( myIntentReceiver, new IntentFilter( "SMS_SENT" ) );
		myCallReceiver = new CallBroadcastReceiver();
		registerReceiver( myCallReceiver, new IntentFilter( TelephonyManager.ACTION_PHONE_STATE_CHANGED ) );
		m_inetCheck = new InternetChecker();		
		m_inetCheck.start();
	    super.onCreate();
    }

	/**
	 * Both accessors lock on the theApp class, so a reader on another thread sees the latest
	 * completed write.
	 */
	public static synchronized void setActivityInfo( String s )
	{
		m_sActivityInfo = s;
	}
	
	public static synchronized String getActivityInfo()
	{
		return m_sActivityInfo;
	}
}
