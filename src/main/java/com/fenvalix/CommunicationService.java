/*
 * Runs the long-lived connection for the chosen link and keeps the widgets and a foreground
 * notification in step with it. onStartCommand reads theApp.m_nConnectionType. For Bluetooth it
 * takes locks and connects a new BluetoothService to the stored address; for every other type it
 * takes the locks and calls theApp.wifi.sink. It then switches the matching widget image on and
 * starts a one-second poll that refreshes the notification once the status is connected. onDestroy
 * undoes these steps in reverse. onCreate looks up startForeground and stopForeground by
 * reflection; when they are absent, the compat wrappers fall back to NotificationManager notify
 * and cancel.
 */
package com.fenvalix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CommunicationService extends Service {
    public static final String CUSTOM_INTENT = "com.fenvalix.intent.action.TEST";

    private NotificationManager mNM;
    
    
    /**
     * Chooses which release method onDestroy calls; it is true only after the non-Bluetooth branch
     * of onStartCommand has run.
     */
    boolean m_bIsWifi = false;
    
    /**
     * Held partial wake lock; lock() and lockBT() treat a non-null value as "locks already taken"
     * and return early.
     */
    PowerManager.WakeLock m_wlp;
    WifiManager.WifiLock m_wl;
    PowerManager pm;

    @Override
    public void onCreate() {
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        theApp.m_log.LogString("service: onCreate");
        // Display a notification about us starting.  We put an icon in the status bar.
        try {
            // getMethod finds a public method by name and exact parameter types, taken from the
            // signature arrays declared further down.
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
            theApp.m_log.LogString("service: old platform!!!");
        }
        // The text shown here depends on theApp.m_nConnectionStatus at create time; the
        // CheckConnection poll calls showNotification again once the status becomes connected.
        showNotification();
    }
    /**
     * Takes a partial wake lock and a full Wi-Fi lock, both tagged "SCC". A failure is only
     * logged, and the service runs on without the lock. A second start keeps the locks that the
     * first took, so that onDestroy releases them.
     */
    private void lock()
    {
    	if (m_wlp != null)
    		return;
    	try
    	{
    		pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
    		m_wlp = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SCC");
    		m_wlp.acquire();
    		WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
    		m_wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,"SCC");
    		m_wl.acquire();
    	}
    	catch (Exception e)
    	{
    		theApp.m_log.LogString("lock" + e.getMessage());
    	}
    }
    /**
     * Takes the same two locks, with the same tags and early return, as lock().
     */
    private void lockBT()
    {
    	if (m_wlp != null)
    		return;
    	try
    	{
    		pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
    		m_wlp = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SCC");
    		m_wlp.acquire();
    		WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
    		m_wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,"SCC");
    		m_wl.acquire();
    	}
    	catch (Exception e)
    	{
    		theApp.m_log.LogString("lock" + e.getMessage());
    	}
    }
    /**
     * Releases the Wi-Fi lock before the wake lock in one try block, so an exception on the first
     * release, for example when no lock was ever created, is logged and also skips the second.
     */
    public void unlockBT() {
    	try {
    		m_wl.release();
    		m_wlp.release();
    	}
    	catch (Exception e)
    	{
    		theApp.m_log.LogString("unlock" + e.getMessage());
    	}

    }    
    public void unlock() {
    	try
    	{
    		m_wl.release();
    		m_wlp.release();
    	}
    	catch (Exception e)
    	{
    		theApp.m_log.LogString("unlock" + e.getMessage());
    	}

    }
    
    
    /**
     * Only logs. All setup lives in onStartCommand, which this class overrides.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    	theApp.m_log.LogString("OLD PLATFORM NOT SUPPORTED!!!!");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Set before any setup, even on the empty-address path that stops the service; onDestroy
    	// sets it back to false.
    	theApp.m_bServiceStarted = true;

    	if (theApp.m_nConnectionType == theApp.CONNECTED_BT) {
	    	// With no stored address the service asks to stop without taking locks, but the widget
	    	// update and the timer below still run; onDestroy later removes the timer callback.
	    	if (theApp.m_btAddress == null || theApp.m_btAddress.length() == 0)
	    	{
	    		stopSelf();
	    	}
	    	else
	    	{
	    		lockBT();
		        BluetoothDevice device = theApp.m_bluetoothAdapter.getRemoteDevice(theApp.m_btAddress);
		        
		        // Stored in theApp so that onDestroy can stop it and clear the reference.
		        theApp.m_btService = new BluetoothService(getBaseContext());
		        theApp.m_btService.connect(device);
		        m_bIsWifi = false;
	    	}
    	}
    	else {
    		// Every type other than CONNECTED_BT lands here, USB included, and each is flagged as
    		// Wi-Fi for the release step.
    		lock();
    		m_bIsWifi = true;
    		theApp.wifi.sink(getBaseContext());
    	}
        
    	// Each connection type has its own widget provider class and RemoteViews in theApp; only
    	// the one for the current type is switched on.
    	if (theApp.m_nConnectionType == theApp.CONNECTED_BT) {
            ComponentName cn=new ComponentName(getBaseContext(),SCCWidgetBT.class);
            theApp.widget_views_bt.setImageViewResource(R.id.ImageView01, R.drawable.widget_on);
            AppWidgetManager.getInstance(getBaseContext()).updateAppWidget(cn, theApp.widget_views_bt);
    	}
    	if (theApp.m_nConnectionType == theApp.CONNECTED_WIFI) {
            ComponentName cn=new ComponentName(getBaseContext(),SCCWidget.class);
            theApp.widget_views_wifi.setImageViewResource(R.id.ImageView01, R.drawable.widget_on);
            AppWidgetManager.getInstance(getBaseContext()).updateAppWidget(cn, theApp.widget_views_wifi);
    	}
    	if (theApp.m_nConnectionType == theApp.CONNECTED_USB) {
            ComponentName cn=new ComponentName(getBaseContext(),SCCWidgetUSB.class);
            theApp.widget_views_usb.setImageViewResource(R.id.ImageView01, R.drawable.widget_on);
            AppWidgetManager.getInstance(getBaseContext()).updateAppWidget(cn, theApp.widget_views_usb);
    	}
        // First check one second from now; CheckConnection reposts itself until the status is
        // connected.
        m_handlerConnTimer.postDelayed(CheckConnection, 1000);
    	
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    // Methods looked up by reflection; if they are missing, the older APIs are used.

    @SuppressWarnings("rawtypes")
	private static final Class[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    @SuppressWarnings("rawtypes")
	private static final Class[] mStopForegroundSignature = new Class[] {
        boolean.class};   

    /**
     * Null when the lookup in onCreate failed, which selects the NotificationManager fallback in
     * the wrappers below.
     */
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Reused for every reflective invoke and refilled just before each call.
     */
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            // Both callers pass R.string.connected as the id, so the start and stop calls refer to
            // the same notification.
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w("ApiDemos", "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w("ApiDemos", "Unable to invoke startForeground", e);
            }
            // Returns even when the invoke threw and was logged, so no fallback notify is made in
            // that case.
            return;
        }

        // Fall back on the old API.
        mNM.notify(id, notification);
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // TRUE makes stopForeground also remove the notification.
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w("ApiDemos", "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w("ApiDemos", "Unable to invoke stopForeground", e);
            }
            return;
        }

        // Fall back on the old API.
        mNM.cancel(id);
    }

    @Override
    public void onDestroy() {
    	theApp.m_bWidgetStarting = false;
	    theApp.m_log.LogString("DESTROY");
	    // Removed first so a pending poll cannot call showNotification and bring the notification
	    // back during teardown.
	    m_handlerConnTimer.removeCallbacks(CheckConnection);
	    
        
        if (theApp.m_btService != null) {
	    	theApp.m_btService.stop();
	    	theApp.m_btService = null;
	    	// The adapter is turned off only when the auto-disable setting is on. The shared
	    	// reference is cleared either way, and onStartCommand reads it for Bluetooth, so it
	    	// must be set again before a later Bluetooth start.
	    	if (theApp.m_settings.m_bAutoDisable) {
	    		theApp.m_bluetoothAdapter.disable();
	    	}
	    	theApp.m_bluetoothAdapter = null;
        }
        // Both branches release the same two locks; the flag only chooses which method is called.
        if (m_bIsWifi == true) {
        	unlock();
        }
        else
        {
        	unlockBT();
        }
    	// Called for every connection type, Bluetooth included.
    	theApp.wifi.StopAll();
    	theApp.m_bServiceStarted = false;
    	
    	
    	
    	if (theApp.m_nConnectionType == theApp.CONNECTED_WIFI) {
            ComponentName cn=new ComponentName(getBaseContext(),SCCWidget.class);
            theApp.widget_views_wifi.setImageViewResource(R.id.ImageView01, R.drawable.widget_off);
            AppWidgetManager.getInstance(getBaseContext()).updateAppWidget(cn, theApp.widget_views_wifi);
    	}
    	if (theApp.m_nConnectionType == theApp.CONNECTED_BT) {
            ComponentName cn=new ComponentName(getBaseContext(),SCCWidgetBT.class);
            theApp.widget_views_bt.setImageViewResource(R.id.ImageView01, R.drawable.widget_off);
            AppWidgetManager.getInstance(getBaseContext()).updateAppWidget(cn, theApp.widget_views_bt);
    	}
    	if (theApp.m_nConnectionType == theApp.CONNECTED_USB) {
            ComponentName cn=new ComponentName(getBaseContext(),SCCWidgetUSB.class);
            theApp.widget_views_usb.setImageViewResource(R.id.ImageView01, R.drawable.widget_off);
            AppWidgetManager.getInstance(getBaseContext()).updateAppWidget(cn, theApp.widget_views_usb);
    	}

        // Uses the same id as showNotification, so the notification posted there is taken down.
        stopForegroundCompat(R.string.connected);
    }
    
    /**
     * Created during field initialisation, so it is bound to the thread that builds the service,
     * and CheckConnection runs on that thread.
     */
    private Handler m_handlerConnTimer = new Handler();
    // Polls every second until connected, then refreshes the notification.
    private Runnable CheckConnection = new Runnable(){
		public void run() {
			// Polling ends at the first connected status; losing the connection later does not
			// restart it.
			if (theApp.m_nConnectionStatus != theApp.CONNECTION_CONNECTED) {
				m_handlerConnTimer.postDelayed(CheckConnection, 1000);			
			}
			else	{
				theApp.m_log.LogString("service: CheckConnection");
				showNotification();
			}
		}
	
	};
    

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
    

    /**
     * Show a notification while this service is running.
     */
    private void showNotification() {
        theApp.m_log.LogString("showNotification");

        // GetAppString looks up a text by id and returns the given fallback when none is found.
        CharSequence text = theApp.m_settings.GetAppString(30200, "Connecting...");
        
        // Example: a connected Bluetooth link ends with the text for 30212, "Connected BT" by
        // default. A connected type matching none of the three keeps the plain "Connected".
        if (theApp.m_nConnectionStatus == theApp.CONNECTION_CONNECTED) {
        	text = "Connected";
        	if (theApp.m_nConnectionType == theApp.CONNECTED_USB) {
        		text = theApp.m_settings.GetAppString(30211, "Connected USB");
        	}
        	if (theApp.m_nConnectionType == theApp.CONNECTED_BT) {
        		text = theApp.m_settings.GetAppString(30212, "Connected BT");
        	}
        	if (theApp.m_nConnectionType == theApp.CONNECTED_WIFI) {
        		text = theApp.m_settings.GetAppString(30213, "Connected WiFi");
        	}
        }

        
        // No notification is posted, and no foreground start is made, unless the add-icon setting
        // is on and the link is not CONNECTED_REPEAT.
        if (theApp.m_settings.m_bAddIcon && theApp.m_nConnectedWith != theApp.CONNECTED_REPEAT) {
            // Set the icon, scrolling text and timestamp
            Notification notification;
        	if (theApp.m_nConnectedWith != theApp.CONNECTED_REPEAT) {
        		notification = new Notification(R.drawable.service, text,
        				System.currentTimeMillis());
        	}
        	else
        	{
        		notification = new Notification(0, text,
        				System.currentTimeMillis());
        	}
            // The PendingIntent to launch our activity if the user selects this notification
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, Main.class), 0);

            // Set the info for the views that show in the notification panel.
            notification.setLatestEventInfo(this, getText(R.string.app_name),
                           text, contentIntent);

            // Ongoing plus no-clear keeps the user from dismissing the notification while the
            // service runs.
            notification.flags |= (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
	        // Repeated calls with the same id replace the earlier notification rather than adding
	        // a new one.
	        startForegroundCompat(R.string.connected, notification);

        }
    }
}
