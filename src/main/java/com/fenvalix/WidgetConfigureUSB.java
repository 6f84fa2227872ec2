/*
 * Configures a newly placed USB widget. onCreate reads the widget id from the launching intent and
 * opens PreferencesWidget only when a license key is recorded. When that screen returns,
 * GetSettings copies the widget name into theApp.m_settings and saves at once through
 * SaveAndExit(true), with no further checks. Without a license, OK on the dialog cancels through
 * SaveAndExit(false).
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

public class WidgetConfigureUSB extends Activity
{
	private static final int REQUEST_CODE_WPREFERENCES = 100;
	private static final int REQUEST_CONNECT_DEVICE = 1;
	
	/**
	 * The default 0 equals AppWidgetManager.INVALID_APPWIDGET_ID, so an intent without extras also
	 * leads to finish() below.
	 */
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
			mAppWidgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID );

		// If they gave us an intent without the widget id, just bail.
		if( mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID )
		{
			finish();
		}
		else
		{
			// Set before the license check, so m_nConfigWidgetType is USB even when configuration
			// is refused.
			theApp.m_nConfigWidgetType = theApp.WIDGETTYPE_USB;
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
    
    /**
     * Nothing is validated here; an empty "widget_name_usb" is saved as an empty name and
     * placement still succeeds.
     */
    private void GetSettings()
    {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
				
		theApp.m_settings.m_nWidgetType = theApp.m_nConfigWidgetType;
		theApp.m_settings.m_sWidgetName = settings.getString( "widget_name_usb", "" );
		
		SaveAndExit( true );
    }
    
    /**
     * Both branches finish the activity. Only the true branch stores settings under mAppWidgetId,
     * sets RESULT_OK and pushes the name into the shared USB RemoteViews.
     */
    private void SaveAndExit( boolean bOK )
    {
    	Intent resultValue = new Intent();
    	resultValue.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId );
		if( bOK )
		{
			theApp.m_settings.SaveWidgetSettings( getBaseContext(), mAppWidgetId );
			setResult( RESULT_OK, resultValue );
			
			theApp.widget_views_usb.setTextViewText( R.id.TextView01, theApp.m_settings.m_sWidgetName );
			ComponentName thisWidget = new ComponentName( getBaseContext() , SCCWidgetUSB.class );
			AppWidgetManager manager = AppWidgetManager.getInstance( getBaseContext() );
			manager.updateAppWidget( mAppWidgetId, theApp.widget_views_usb );
		}
		else
			setResult( RESULT_CANCELED, resultValue );

		finish();
    }
    
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Only the preferences request is handled, regardless of its result code; any other
        // request code is ignored.
        switch( requestCode )
        {
            case REQUEST_CODE_WPREFERENCES:            	
    			GetSettings();
    			break;
        }
    }
}
