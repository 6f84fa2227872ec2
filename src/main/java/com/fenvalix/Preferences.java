/*
 * Builds the app's settings screen in code when the activity is created, setting each preference's
 * starting value from the fields of theApp.m_settings. While the activity is resumed it listens
 * for changes to stored preferences. For the three reconnect checkboxes it applies a license check
 * and copies the new state back into m_settings. The Bluetooth reconnect box also requires a live
 * Bluetooth connection and takes its checked state and summary from the stored reconnect address.
 * createPreferenceHierarchy must run before the listener is registered, because the listener reads
 * the checkbox fields that it assigns.
 */
package com.fenvalix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

/**
 * Preferences screen, built in code.
 */

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * The reconnect checkboxes are kept as fields so the change listener can read their state and
	 * clear them when a change is refused.
	 */
	CheckBoxPreference	m_reconnectBT;
	CheckBoxPreference	m_reconnectUSB;
	CheckBoxPreference	m_reconnectWiFi;
	/**
	 * Reconnect interval field, assigned in createPreferenceHierarchy.
	 */
	EditTextPreference	m_editTextPref1;
	EditTextPreference	m_editTextPref2;
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole hierarchy is built in code and no XML resource is used, so every key and
        // starting value comes from createPreferenceHierarchy.
        setPreferenceScreen(createPreferenceHierarchy());
    }
    
    /**
     * Shows a modal notice titled with the app name. Its OK button only closes the dialog.
     */
    private void MsgBox(String message) {
    	AlertDialog.Builder d = new AlertDialog.Builder(this)
    								.setTitle(R.string.app_name)
    								.setMessage(message)
    								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    									public void onClick(DialogInterface dialog, int whichButton) {
    									}
    								});
    	d.create();
    	d.show();
    }
    
    /**
     * Sets both the summary and the checked state of the Bluetooth reconnect box from
     * m_sBtReconnectTo, so the box reflects the stored address and not its own saved boolean.
     */
    private void SetBtSummary() {
    	if (theApp.m_settings.m_sBtReconnectTo.length()==0) {
    		m_reconnectBT.setSummary(theApp.m_settings.GetAppString(30242, "Reconnect to a Bluettoth address. Bluetooth should be enabled."));
    		m_reconnectBT.setChecked(false);
    	} else {
    		m_reconnectBT.setSummary(theApp.m_settings.GetAppString(30243, "Reconnecting to: ")+theApp.m_settings.m_sBtReconnectTo);
    		m_reconnectBT.setChecked(true);
    	}
    }
    
    /**
     * Runs for every changed key while the screen is resumed. Only the three reconnect keys are
     * handled, and any other key falls through with no effect.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
    	// Without a license key, a newly checked box is turned back off and the user is told why.
    	// Only a licensed user's choice reaches m_bReconnectWiFi.
    	if (key.equals("reconnect_wifi")) {
    		if (!theApp.m_bLicenseKeyExist) {
    			if (m_reconnectWiFi.isChecked()) {
    				// setChecked stores the new value, which can notify this listener again for
    				// the same key. The box is then unchecked, so no second dialog appears.
    				m_reconnectWiFi.setChecked(false);
    				MsgBox("This feature is only available after donation. Please enter your license key and connect once before selecting this feature.");
    			}
    			return;
    		}
    		if (m_reconnectWiFi.isChecked()) {
    			theApp.m_settings.m_bReconnectWiFi = true;
    		} else {
    			theApp.m_settings.m_bReconnectWiFi = false;
    		}
    	}
    	// Same license gate as Wi-Fi, applied to the USB reconnect box and m_bReconnectUSB.
    	if (key.equals("reconnect_usbx")) {
    		if (!theApp.m_bLicenseKeyExist) {
    			if (m_reconnectUSB.isChecked()) {
    				MsgBox("This feature is only available after donation. Please enter your license key and connect once before selecting this feature.");
    				m_reconnectUSB.setChecked(false);
    			}
    			return;
    		}
    		if (m_reconnectUSB.isChecked()) {
    			theApp.m_settings.m_bReconnectUSB = true;
    		} else {
    			theApp.m_settings.m_bReconnectUSB = false;
    		}
    	}
    	// test if donator!!!
    	if (key.equals("reconnect_bt")) {
    		// Unlike the other two boxes, a refused Bluetooth change leaves m_sBtReconnectTo
    		// untouched.
    		if (!theApp.m_bLicenseKeyExist) {
    			if (m_reconnectBT.isChecked()) {
    				m_reconnectBT.setChecked(false);
    				MsgBox("This feature is only available after donation. Please enter your license key and connect once before selecting this feature.");
    			}
    		} else {
    			if (m_reconnectBT.isChecked()) {
    				// Only allowed while connected over Bluetooth.
    				if (theApp.m_btAddress == null || theApp.m_btAddress.length() ==0 || theApp.m_nConnectionType != theApp.CONNECTED_BT || theApp.m_nConnectionStatus != theApp.CONNECTION_CONNECTED) {
    					m_reconnectBT.setChecked(false);
    					MsgBox("Please connect to desktop.");
    				} else {
    					// The current connection's address becomes the reconnect target, and
    					// SetBtSummary then shows it in the summary.
    					theApp.m_settings.m_sBtReconnectTo = theApp.m_btAddress;
    					SetBtSummary();
    				}
    			} else {
    				// Unchecking clears the target. SetBtSummary then restores the generic
    				// summary.
    				theApp.m_settings.m_sBtReconnectTo = "";
    				SetBtSummary();
    			}
    		}
    	}
    }
// Lets we start to listen preferenceChanges

	protected void onResume() {
	    // Registering in onResume and unregistering in onPause keep the listener active only while
	    // the screen is visible, and these calls must stay paired.
	    super.onResume();
	    getPreferenceScreen().getSharedPreferences()
	            .registerOnSharedPreferenceChangeListener(this);
	}
	protected void onPause() {
	    super.onPause();
	    getPreferenceScreen().getSharedPreferences()
	            .unregisterOnSharedPreferenceChangeListener(this);
	}
    
    /**
     * Builds the preference screen in code.
     * 
     * @return the root preference screen
     */
    private PreferenceScreen createPreferenceHierarchy() {

        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        // Inline preferences
        PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
        inlinePrefCat.setTitle("Bluetooth");
        root.addPreference(inlinePrefCat);

        // Toggle preference
        CheckBoxPreference togglePref = new CheckBoxPreference(this);
        // This box always starts unchecked. Its stored value is handled outside this class.
        togglePref.setKey("saved_address");
        togglePref.setTitle(theApp.m_settings.GetAppString(30221, "Blutooth Address"));
        togglePref.setChecked(false);
        togglePref.setSummary(theApp.m_settings.GetAppString(30222, "Save connected bluetooth"+
				"address as default."));
        inlinePrefCat.addPreference(togglePref);
        
        CheckBoxPreference togglePref1 = new CheckBoxPreference(this);
        togglePref1.setKey("auto_disable");
        togglePref1.setTitle(theApp.m_settings.GetAppString(30223, "Auto Disable"));
        // The checkbox starts from the in-memory setting, not from a stored preference value.
        togglePref1.setChecked(theApp.m_settings.m_bAutoDisable);
        togglePref1.setSummary(theApp.m_settings.GetAppString(30224, "Disable Bluetooth when SMS Control Center is disconnected."));
        inlinePrefCat.addPreference(togglePref1);

        EditTextPreference editTextPref = new EditTextPreference(this);
        editTextPref.setDialogTitle(theApp.m_settings.GetAppString(30225, "Bluetooth Port"));
        editTextPref.setKey("bt_port");
        editTextPref.setTitle(theApp.m_settings.GetAppString(30225, "Bluetooth Port"));
        editTextPref.setSummary(theApp.m_settings.GetAppString(30226, 
        							"Android 2.1 users may need to enter Bluetooth Port to the computer to connect to."));
        // EditTextPreference holds text, so the integer port is formatted as a string. For
        // example, a port of 5 is shown as "5".
        editTextPref.setText(String.format("%d", theApp.m_settings.m_nBtPort));
        // In DigitsKeyListener.getInstance(false, true) the arguments mean no sign and a decimal
        // point allowed.
        EditText myEditText = editTextPref.getEditText();
        // Only digits in bt port
        myEditText.setKeyListener(DigitsKeyListener.getInstance(false, true));
        
        inlinePrefCat.addPreference(editTextPref);

        PreferenceCategory inlinePrefCat1 = new PreferenceCategory(this);
        inlinePrefCat1.setTitle("Wi-Fi");
        root.addPreference(inlinePrefCat1);

        EditTextPreference editTextPref1 = new EditTextPreference(this);
        editTextPref1.setDialogTitle(theApp.m_settings.GetAppString(30227, "Enter IP Address"));
        editTextPref1.setKey("wifi_preference");
        editTextPref1.setTitle(theApp.m_settings.GetAppString(30228, "Wi-Fi Address"));
        editTextPref1.setSummary(theApp.m_settings.GetAppString(30229, "Enter IP-Address to the computer to connect to if your router"+
        						" won't allow UDP broadcasts."));
        // The Wi-Fi address and connection code fields start from the current settings strings.
        editTextPref1.setText(theApp.m_settings.m_sWifiAddress);
        inlinePrefCat1.addPreference(editTextPref1);

        EditTextPreference editTextPref2 = new EditTextPreference(this);
        editTextPref2.setDialogTitle(theApp.m_settings.GetAppString(30230, "Enter Connection Code"));
        editTextPref2.setKey("wifi_code");
        editTextPref2.setTitle(theApp.m_settings.GetAppString(30231, "Connection Code"));
        editTextPref2.setSummary(theApp.m_settings.GetAppString(30232, "Enter a private 5-digit connection code. The code must match"+
        						" the one entered in desktop settings."));
        editTextPref2.setText(theApp.m_settings.m_sConnectionCode);
        inlinePrefCat1.addPreference(editTextPref2);
        
        PreferenceCategory inlinePrefCat2 = new PreferenceCategory(this);
        inlinePrefCat2.setTitle(theApp.m_settings.GetAppString(30233, "Generic"));
        root.addPreference(inlinePrefCat2);
        
        CheckBoxPreference togglePref2 = new CheckBoxPreference(this);
        togglePref2.setKey("enable_logging");
        togglePref2.setTitle(theApp.m_settings.GetAppString(30234, "Enable Logging"));
        togglePref2.setSummary(theApp.m_settings.GetAppString(30235, "Enables logging to your SDCARD. Make sure it is not mounted as a disc."));
        inlinePrefCat2.addPreference(togglePref2);
        
        CheckBoxPreference togglePref3 = new CheckBoxPreference(this);
        togglePref3.setKey("notification_icon");
        togglePref3.setTitle(theApp.m_settings.GetAppString(30236, "Notification Icon"));
        togglePref3.setChecked(theApp.m_settings.m_bAddIcon);
        togglePref3.setSummary(theApp.m_settings.GetAppString(30237, "Add a Notification Icon on status bar when connected."));
        inlinePrefCat2.addPreference(togglePref3);
        
        CheckBoxPreference togglePref4 = new CheckBoxPreference(this);
        togglePref4.setKey("allNumbers");
        togglePref4.setTitle(theApp.m_settings.GetAppString(30238, "Transfer Numbers"));
        togglePref4.setChecked(theApp.m_settings.m_bGetAllNumbers);
        togglePref4.setSummary(theApp.m_settings.GetAppString(30239, "Transfer all phone numbers to Desktop"));
        inlinePrefCat2.addPreference(togglePref4);
        
        PreferenceCategory inlinePrefCat3 = new PreferenceCategory(this);
        inlinePrefCat3.setTitle(theApp.m_settings.GetAppString(30240, "Reconnect"));
        root.addPreference(inlinePrefCat3);
        
        // m_reconnectBT must be assigned before SetBtSummary is called, because that method
        // dereferences it.
        m_reconnectBT = new CheckBoxPreference(this);
        m_reconnectBT.setKey("reconnect_bt");
        m_reconnectBT.setTitle(theApp.m_settings.GetAppString(30221, "Bluetooth Address"));
        SetBtSummary();
        
        inlinePrefCat3.addPreference(m_reconnectBT);

        m_reconnectWiFi = new CheckBoxPreference(this);
        m_reconnectWiFi.setKey("reconnect_wifi");
        // The Wi-Fi and USB reconnect boxes start from their boolean settings. The Bluetooth box
        // instead derives its state from the stored address.
        m_reconnectWiFi.setChecked(theApp.m_settings.m_bReconnectWiFi);
        m_reconnectWiFi.setTitle("WiFi");
        m_reconnectWiFi.setSummary(theApp.m_settings.GetAppString(30241, "Reconnect with WiFi. WiFi should be enabled."));
        inlinePrefCat3.addPreference(m_reconnectWiFi);
        
        m_reconnectUSB = new CheckBoxPreference(this);
        m_reconnectUSB.setKey("reconnect_usbx");
        // Equivalent to setChecked(theApp.m_settings.m_bReconnectUSB).
        if (theApp.m_settings.m_bReconnectUSB) {
        	m_reconnectUSB.setChecked(true);
        }
        else
        	m_reconnectUSB.setChecked(false);
        m_reconnectUSB.setTitle("USB");
        m_reconnectUSB.setSummary(theApp.m_settings.GetAppString(30246, "Reconnect with USB-cable."));
        inlinePrefCat3.addPreference(m_reconnectUSB);
        
        m_editTextPref1 = new EditTextPreference(this);
        m_editTextPref1.setDialogTitle(theApp.m_settings.GetAppString(30244, "Reconnect Interval"));
        m_editTextPref1.setKey("reconnect_interval");
        m_editTextPref1.setTitle(theApp.m_settings.GetAppString(30244, "Reconnect Interval"));
        m_editTextPref1.setSummary(theApp.m_settings.GetAppString(30245, "Enter the time interval in seconds that will elapse"+
        						" between each reconnect attempt."));
        // The interval, in seconds according to the summary, is shown as text in the same way as
        // the Bluetooth port.
        m_editTextPref1.setText(String.format("%d", theApp.m_settings.m_nReconnectElapse));
        inlinePrefCat3.addPreference(m_editTextPref1);
        
        // onCreate installs this root as the activity's preference screen.
        return root;
    }

}
