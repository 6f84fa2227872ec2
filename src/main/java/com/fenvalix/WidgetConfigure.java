/*
 * Configures a newly placed Wi-Fi home-screen widget. onCreate reads the widget id from the
 * launching intent and refuses to continue when theApp has no license key recorded. Otherwise it
 * opens PreferencesWidget for a result. When that screen returns, onActivityResult calls
 * GetSettings, which copies the entered values from the default shared preferences into
 * theApp.m_settings. If a connection code is present, SaveAndExit stores the settings under the
 * widget id, writes the name into the shared Wi-Fi RemoteViews and returns RESULT_OK. The host
 * only sees success when SaveAndExit(true) runs, because onCreate sets CANCELED first.
 */
package com.fenvalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class WidgetConfigure extends Activity
{
	private static final int REQUEST_CODE_WPREFERENCES = 100;
	private static final int REQUEST_CONNECT_DEVICE = 1;
	
	/**
	 * The default 0 equals AppWidgetManager.INVALID_APPWIDGET_ID, so an intent with no extras at
	 * all also ends in the bail-out below.
	 */
	int mAppWidgetId = 0;
	/**
	 * Set just before a dialog whose OK must end configuration; the MsgBox listener reads it and
	 * cancels through SaveAndExit(false).
	 */
	boolean m_bQuit = false;

    @Override
    public void onCreate(Bundle icicle)
    {
    	super.onCreate(icicle);

    	// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult( RESULT_CANCELED );

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if( extras != null )
			mAppWidgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID );

		// If they gave us an intent without the widget id, just bail.
		if( mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID )
		{
			finish();
		}
		else
		{
			// Without a recorded license key, no preferences screen opens, and OK on the dialog
			// cancels placement.
			if( !theApp.m_bLicenseKeyExist )
			{
				m_bQuit = true;
				MsgBox( "Widget is only available after donation. Please enter your license key and connect once before installing this widget." );
			}
			else
			{
				// Recorded before the preferences screen opens, because GetSettings copies it into
				// m_settings.m_nWidgetType after the screen returns.
				theApp.m_nConfigWidgetType = theApp.WIDGETTYPE_WIFI;
				Intent settingsActivity = new Intent( getBaseContext(), PreferencesWidget.class );
				startActivityForResult( settingsActivity, REQUEST_CODE_WPREFERENCES );
			}
		}
    }
    
    public void onStart()
    {
    	super.onStart();
    }
    
    /**
     * Shows a one-button dialog; OK finishes the activity only when m_bQuit is true, otherwise it
     * just dismisses.
     */
    private void MsgBox( String sMsg )
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder( this ).setTitle( R.string.app_name ).setMessage( sMsg ).setPositiveButton( "OK", new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int whichButton )
			{
				if( m_bQuit )
				{
					SaveAndExit( false );
				}					
			}
		} );
    	builder.create();
    	builder.show();  
    }
    
    private void GetSettings()
    {
    	String btPort;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
				
		theApp.m_settings.m_nWidgetType = theApp.m_nConfigWidgetType; 
		btPort = settings.getString( "bt_port", "" );
		theApp.m_settings.m_sWidgetName = settings.getString( "widget_name", "" );
		// An empty or non-numeric "bt_port" falls back to 0; for example "" gives 0 and "12" gives
		// 12.
		try { theApp.m_settings.m_nBtPort = Integer.valueOf( btPort ); } catch( NumberFormatException e ) { theApp.m_settings.m_nBtPort = 0; }
		theApp.m_settings.m_sWifiAddress = settings.getString( "wifi_preference", "" );
		theApp.m_settings.m_sConnectionCode = settings.getString( "wifi_code", "" );
		// On this path m_bQuit is still false, so OK only closes the dialog and the CANCELED
		// result from onCreate stays in place.
		if( theApp.m_settings.m_sConnectionCode==null || theApp.m_settings.m_sConnectionCode.length()==0 )
		{
			MsgBox( "Connection Code is required." );
		}
		else
			SaveAndExit( true );
    }
    
    /**
     * Ends the activity in both branches; the result intent always carries the widget id, as the
     * widget host expects.
     */
    private void SaveAndExit( boolean bOK )
    {
    	Intent resultValue = new Intent();
    	resultValue.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId );
		if( bOK )
		{
			// Settings are stored under this widget id before RESULT_OK is set, so the widget
			// provider can find them once placement completes.
			theApp.m_settings.SaveWidgetSettings( getBaseContext(), mAppWidgetId );
			setResult( RESULT_OK, resultValue );
						
			theApp.widget_views_wifi.setTextViewText( R.id.TextView01, theApp.m_settings.m_sWidgetName );
			ComponentName thisWidget = new ComponentName( getBaseContext(), SCCWidget.class );
			AppWidgetManager manager = AppWidgetManager.getInstance( getBaseContext() );
			manager.updateAppWidget( mAppWidgetId, theApp.widget_views_wifi );			
		}
		else
			setResult( RESULT_CANCELED, resultValue );
		
		finish();
    }
    
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    	Bundle extras;
    	
        switch( requestCode )
        {
        	case REQUEST_CONNECT_DEVICE:
        		if( resultCode == Activity.RESULT_OK ) // Get the device MAC address
        		{
        			extras = data.getExtras();
                    theApp.m_btAddress = extras.getString( DeviceListActivity.EXTRA_DEVICE_ADDRESS );

                    SaveAndExit( true );
        		}
        		else
        			SaveAndExit( false );
        		break;
        		
            // The preferences screen's result code is not checked; any return, including back,
            // goes to GetSettings.
            case REQUEST_CODE_WPREFERENCES:	            	
    			GetSettings();
    			break;

    		default:
    			break;
        }
    }
}
