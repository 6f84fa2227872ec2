/*
 * Configures a newly placed Bluetooth widget in three steps. onCreate checks that an adapter
 * exists, that it is enabled and that a license key is recorded; it opens PreferencesWidget only
 * when all three pass. GetSettings then copies the widget name and port from the default shared
 * preferences into theApp.m_settings and launches DeviceListActivity. When a device is picked,
 * onActivityResult stores its address and SaveAndExit(true) saves the settings, updates the shared
 * Bluetooth RemoteViews and returns RESULT_OK. Any failed check or cancelled pick ends in
 * SaveAndExit(false).
 */
package com.fenvalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class WidgetConfigureBT extends Activity
{
	private static final int REQUEST_CODE_WPREFERENCES = 100;
	private static final int REQUEST_CONNECT_DEVICE = 1;

	int mAppWidgetId = 0;
	boolean m_bQuit = false;

    @Override
    public void onCreate( Bundle icicle )
    {
    	super.onCreate( icicle );

    	// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult( RESULT_CANCELED );

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if( extras != null )
			mAppWidgetId = extras.getInt(  AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID );

		// If they gave us an intent without the widget id, just bail.
		if( mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID )
		{
			finish();
		}
		else
		{
			// The type is recorded before any check, so GetSettings can copy it into m_settings
			// when the preferences screen returns.
			theApp.m_nConfigWidgetType = theApp.WIDGETTYPE_BT;
			// Stored in theApp, so code elsewhere shares this adapter reference.
			theApp.m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		    // The checks run in a fixed order: missing adapter first, then disabled adapter, then
		    // license. Each failure shows one dialog whose OK cancels, because m_bQuit is set.
		    if( theApp.m_bluetoothAdapter == null )
			{
		    	m_bQuit = true;
		    	MsgBox( "Bluetooth is not available" );
			}
		    else 
		    {
				if( !theApp.m_bluetoothAdapter.isEnabled() ) 
				{
					m_bQuit = true;
					MsgBox( "Bluetooth is not enabled" );
				}
				else
				{
					if( !theApp.m_bLicenseKeyExist )
					{
						m_bQuit = true;
						MsgBox( "Widget is only available after donation. Please enter your license key and connect once before installing this widget." );
					}
					else
					{
						Intent settingsActivity = new Intent( getBaseContext(), PreferencesWidget.class );
						startActivityForResult( settingsActivity, REQUEST_CODE_WPREFERENCES );
			    	}					
				}
		    }			
		}
    }
    
    public void onStart()
    {
    	super.onStart();
    }

    /**
     * Shows a one-button dialog; OK finishes the activity only when m_bQuit is true.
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
		// The port entered on the widget's own preferences screen.
		btPort = settings.getString( "bt_port_widget", "" );
		theApp.m_settings.m_sWidgetName = settings.getString( "widget_name_bt", "" );
		// An empty or non-numeric port becomes 0; for example "" gives 0 and "3" gives 3.
		try { theApp.m_settings.m_nBtPort = Integer.valueOf( btPort ); } catch( NumberFormatException e ) { theApp.m_settings.m_nBtPort = 0; }

		// No save happens yet. The result of the device list arrives in onActivityResult as
		// REQUEST_CONNECT_DEVICE, and that is what finishes configuration.
		Intent serverIntent = new Intent( this, DeviceListActivity.class );
        startActivityForResult( serverIntent, REQUEST_CONNECT_DEVICE );
    }
    
    /**
     * Both branches finish the activity. The result intent always carries the widget id, and only
     * the true branch stores settings and sets RESULT_OK.
     */
    private void SaveAndExit( boolean bOK )
    {
    	Intent resultValue = new Intent();
    	resultValue.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId );
		if( bOK )
		{
			// Saved before RESULT_OK is set, so the picked address and port are stored under this
			// widget id by the time the host completes placement.
			theApp.m_settings.SaveWidgetSettings( getBaseContext(), mAppWidgetId );
			setResult( RESULT_OK, resultValue );
						
			// Updates the shared theApp.widget_views_bt object, so the pushed views also carry
			// whatever else was set on it earlier.
			theApp.widget_views_bt.setTextViewText( R.id.TextView01, theApp.m_settings.m_sWidgetName );
			ComponentName thisWidget = new ComponentName( getBaseContext(), SCCWidgetBT.class );
			AppWidgetManager manager = AppWidgetManager.getInstance( getBaseContext() );
			manager.updateAppWidget( mAppWidgetId, theApp.widget_views_bt );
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
                    // Copied into m_settings so that SaveWidgetSettings stores the address with
                    // this widget.
                    theApp.m_settings.m_sBtAddress = theApp.m_btAddress;
                    
                    SaveAndExit( true );
        		}
        		else
        			SaveAndExit( false );        		
        		break;
        		
            case REQUEST_CODE_WPREFERENCES:	            	
    			// The preferences screen's result code is ignored; any return moves on to device
    			// selection.
    			GetSettings();
    			break;

    		default:
    			break;
        }
    }
}
