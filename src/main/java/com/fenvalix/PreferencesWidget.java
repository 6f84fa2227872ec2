/*
 * Builds a widget configuration screen whose contents depend on theApp.m_nConfigWidgetType. There
 * is always a category and a widget-name field, whose key and default text change with the type.
 * Bluetooth adds a port field, Wi-Fi adds connection-code and address fields, and USB adds no
 * extra fields. The Wi-Fi fields use the same keys as the main Preferences screen and start from
 * theApp.m_settings. No change listener is attached, so entered values are only stored under their
 * keys by the preference framework.
 */
package com.fenvalix;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

/**
 * Preferences screen for a widget, depending on the widget type.
 * 
 *  theApp.m_nConfigWidgetType values are: 1 = WiFi, 2 = Bluetooth, 3 = USB.
 * 
 */

public class PreferencesWidget extends PreferenceActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initPreferenceScreen();
    }

    private void initPreferenceScreen()
    {
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(preferenceScreen);

        PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
        // If the type matches none of the three constants, the category is added with no title.
        if (theApp.m_nConfigWidgetType==theApp.WIDGETTYPE_BT)
        	inlinePrefCat.setTitle("Bluetooth Widget");
        if (theApp.m_nConfigWidgetType==theApp.WIDGETTYPE_WIFI)
        	inlinePrefCat.setTitle("Wi-Fi Widget");
        if (theApp.m_nConfigWidgetType==theApp.WIDGETTYPE_USB)
        	inlinePrefCat.setTitle("USB Widget");
        preferenceScreen.addPreference(inlinePrefCat);

        EditTextPreference editTextPref = new EditTextPreference(this);
        editTextPref.setDialogTitle("Widget Name");
        // "widget_name" is the default key. The Bluetooth and USB branches replace it, so only the
        // Wi-Fi type, or an unmatched type, keeps it.
        editTextPref.setKey("widget_name");
        editTextPref.setTitle("Widget Name");
        if (theApp.m_nConfigWidgetType==theApp.WIDGETTYPE_BT) {
        	editTextPref.setKey("widget_name_bt");
        	// The default names are set only for the three known types. Any other type gets a name
        	// field with no preset text.
        	editTextPref.setText("SMS BT");
        }
        if (theApp.m_nConfigWidgetType==theApp.WIDGETTYPE_WIFI)
        	editTextPref.setText("SMS WiFi");
        if (theApp.m_nConfigWidgetType==theApp.WIDGETTYPE_USB) {
        	editTextPref.setKey("widget_name_usb");
        	editTextPref.setText("SMS USB");
        }
        editTextPref.setSummary("This text will be the title for the widget.");
        preferenceScreen.addPreference(editTextPref);
        
        if (theApp.m_nConfigWidgetType==theApp.WIDGETTYPE_BT) {
        	EditTextPreference editTextPref1 = new EditTextPreference(this);
        	editTextPref1.setDialogTitle("Bluetooth Port");
        	// Unlike the main screen's "bt_port", this field has its own key, no starting text and
        	// no digits-only key listener.
        	editTextPref1.setKey("bt_port_widget");
        	editTextPref1.setTitle("Bluetooth Port");
        	editTextPref1.setSummary("Android 2.1 users may need to enter Bluetooth Port to the computer to connect to.");
        	preferenceScreen.addPreference(editTextPref1);
        }
        if (theApp.m_nConfigWidgetType==theApp.WIDGETTYPE_WIFI) {
        	EditTextPreference editTextPref1 = new EditTextPreference(this);

            editTextPref1.setDialogTitle("Enter Connection Code");
            // "wifi_code" and "wifi_preference" are the same keys used by Preferences, so both
            // screens store into the same entries.
            editTextPref1.setKey("wifi_code");
            editTextPref1.setTitle("Connection Code");
            editTextPref1.setSummary("Enter a private 5-digit connection code. The code must match"+
            						" the one entered in desktop settings.");
            editTextPref1.setText(theApp.m_settings.m_sConnectionCode);
            preferenceScreen.addPreference(editTextPref1);
            
        	EditTextPreference editTextPref2 = new EditTextPreference(this);

            editTextPref2.setDialogTitle("Enter IP address");
            editTextPref2.setKey("wifi_preference");
            editTextPref2.setTitle("Wi-Fi Address");
            editTextPref2.setSummary("Enter IP-Address to the computer to connect to if your router"+
           						" won't allow UDP broadcasts.");
            editTextPref2.setText(theApp.m_settings.m_sWifiAddress);
            preferenceScreen.addPreference(editTextPref2);

        }
    }

}
