/*
 * Persists the connection settings in private files through DataOutput/DataInput streams and keeps
 * a list of ID-keyed texts. WriteSettings and ReadSettings share file3.dat and must write and read
 * the same fields in the same order. ReadSettings also loads a few flags from the default shared
 * preferences, then calls LoadTexts. SaveStrings and LoadTexts share text.dat, and the widget
 * methods keep one file per widget ID. Read failures are caught, so a field whose read fails keeps
 * the value it had before.
 */
package com.fenvalix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

public class Settings {

	/**
	 * Null until LoadTexts runs, so AddAppString, GetAppString and SaveStrings need ReadSettings
	 * or LoadTexts called first.
	 */
	ArrayList<AppString> m_strings;
	
	/**
	 * The field order here is the file format; adding, removing or reordering a field needs the
	 * same change in ReadSettings, or existing files are misread.
	 */
	@SuppressWarnings("deprecation")
	public void WriteSettings(Context ctnx) {
		try {
			
	    	DataOutputStream dos = new DataOutputStream(ctnx.openFileOutput("file3.dat", ctnx.MODE_PRIVATE));
			dos.writeUTF(m_sBtAddress);
			dos.writeUTF(m_sWifiAddress);
			dos.writeInt(m_nBtPort);
			dos.writeUTF(m_sConnectionCode);
			dos.writeBoolean(m_bFirstTimeEver);
			dos.writeBoolean(theApp.m_bLicenseKeyExist);
			dos.writeBoolean(m_bNotBeenConnected);
			dos.writeBoolean(m_bReConnect);
			dos.writeInt(m_nReconnectElapse);
			dos.writeInt(m_nReconnectTimes);
			dos.writeBoolean(m_bAddIcon);
			dos.writeBoolean(m_bGetAllNumbers);
			dos.writeBoolean(m_bReconnectWiFi);
			dos.writeUTF(m_sBtReconnectTo);
			dos.writeBoolean(m_bReconnectUSB);
			dos.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public void ReadSettings(Context ctnx)  { // read and/or init
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctnx);
		// Preferences are read first, so the m_bAddIcon value from the file replaces the
		// preference whenever file3.dat is read that far.
		m_bUseAddress = settings.getBoolean("saved_address", false);
		m_bAutoDisable = settings.getBoolean("auto_disable", false);
		m_bLoggingEnabled = settings.getBoolean("enable_logging", false);
		m_bAddIcon = settings.getBoolean("notification_icon", true); // only first time?

		// A missing or short file stops reading at the first failed field; fields before it take
		// file values and the rest keep their current values.
		try {
	    	DataInputStream dos = new DataInputStream(ctnx.openFileInput("file3.dat"));
			m_sBtAddress = dos.readUTF();
			m_sWifiAddress = dos.readUTF();
			m_nBtPort = dos.readInt();
			m_sConnectionCode = dos.readUTF();
			m_bFirstTimeEver = dos.readBoolean();
			theApp.m_bLicenseKeyExist = dos.readBoolean();
			m_bNotBeenConnected = dos.readBoolean();
			m_bReConnect = dos.readBoolean();
			m_nReconnectElapse = dos.readInt();
			m_nReconnectTimes = dos.readInt();
			m_bAddIcon = dos.readBoolean();
			m_bGetAllNumbers = dos.readBoolean();
			m_bReconnectWiFi = dos.readBoolean();
			m_sBtReconnectTo = dos.readUTF();
			m_bReconnectUSB = dos.readBoolean();
			dos.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		LoadTexts(ctnx);
	}

	@SuppressWarnings("deprecation")
	void LoadTexts(Context ctnx) {
		int nItems;
		// The list is recreated before reading, so a missing text.dat leaves it empty rather than
		// holding the previous texts.
		m_strings = new ArrayList<AppString>(); // create array
		
		String strFileName = String.format("text.dat");

		try {
	    	DataInputStream dos = new DataInputStream(ctnx.openFileInput(strFileName));
    		// A count followed by that many ID and modified-UTF-8 text pairs, matching
    		// SaveStrings; duplicate IDs collapse through AddAppString, the later text winning.
    		nItems = dos.readInt();
    		for(int ii = 0; ii < nItems; ii++) {
    			int nID = dos.readInt();
    			String sText = dos.readUTF();
    			AddAppString(nID, sText);
    		}			
    		dos.close();
    	}catch (Exception e1) {
    		e1.printStackTrace();
    	}
	}
	
	
	
	public void SaveStrings(Context ctnx) { 
		String strFileName = String.format("text.dat"); 
		AppString item; 
		
		try {
	    	DataOutputStream dos = new DataOutputStream(ctnx.openFileOutput(strFileName, ctnx.MODE_PRIVATE));
    		dos.writeInt(m_strings.size());
    		for(int ii = 0; ii < m_strings.size(); ii++) {
    			item = m_strings.get(ii);
    			dos.writeInt(item.m_nID);
    			dos.writeUTF(item.m_sText);
    		}			
    		dos.close();
    	} catch (Exception e1) {
    		e1.printStackTrace();
    	}
	}
	
	
	/**
	 * Replaces the text of an existing ID instead of adding a second entry, which keeps IDs
	 * unique; the search is linear in the list size.
	 */
	public void AddAppString(int nID, String sText) {
		AppString item;
		for(int ii = 0; ii < m_strings.size(); ii++) {
			item = m_strings.get(ii);
			if(item.m_nID == nID) {
				item.m_sText = sText;
				return;
			}
		}
		// Add to array
		item = new AppString();
		item.m_sText = sText;
		item.m_nID = nID;
		m_strings.add(item);
	}
	
	
	
	public String GetAppString(int nID, String sDefText) {
		String sRet = sDefText;
		AppString item;
		for(int ii = 0; ii < m_strings.size(); ii++) {
			item = m_strings.get(ii);
			if(item.m_nID == nID) {
				sRet = item.m_sText;
				// Setting ii past the end stops the loop at the first match.
				ii = m_strings.size() + 1;
			}
		}
		return sRet;
	}
	
	
	
	@SuppressWarnings("deprecation")
	public void SaveWidgetSettings(Context ctnx, int nWidgetID) {
		// One file per widget; for example, ID 5 uses widget5.dat.
		String strFileName = String.format("widget%d.dat", nWidgetID); 
		
		theApp.m_log.LogString("SaveWidget:"+strFileName);

		try {
	    	DataOutputStream dos = new DataOutputStream(ctnx.openFileOutput(strFileName, ctnx.MODE_PRIVATE));
    		dos.writeInt(m_nBtPort);
    		dos.writeInt(m_nWidgetType);
    		dos.writeUTF(m_sBtAddress);
    		dos.writeUTF(m_sWifiAddress);
    		dos.writeUTF(m_sConnectionCode);
    		dos.writeUTF(m_sWidgetName);
    		dos.close();
    	} catch (Exception e1) {
    		e1.printStackTrace();
    	}
	}
	
	
	
	/**
	 * Returns false on any read failure. Fields read before the failure keep their new values,
	 * which overwrite the main settings held in this object.
	 */
	@SuppressWarnings("deprecation")
	public boolean ReadWidgetSettings(Context ctnx, int nWidgetID) {
		boolean bRet = true;
		String strFileName = String.format("widget%d.dat", nWidgetID);
	
		theApp.m_log.LogString("ReadWidget:"+strFileName);
		try {
	    	DataInputStream dos = new DataInputStream(ctnx.openFileInput(strFileName));
    		m_nBtPort = dos.readInt();
    		m_nWidgetType = dos.readInt();
    		m_sBtAddress = dos.readUTF();
    		m_sWifiAddress = dos.readUTF();
    		m_sConnectionCode = dos.readUTF();
    		m_sWidgetName = dos.readUTF();
    		dos.close();
    	} catch (Exception e1) {
    		bRet = false;
			e1.printStackTrace();
    	}

		return bRet;
	}



	public class AppString {
		public int m_nID;
		public String m_sText;
	}


	// Variables
	public String m_sBtAddress = "";
	public boolean m_bAutoDisable = false; //PREFS
	public String m_sWifiAddress = ""; // last connected address
	public int m_nBtPort = 0; // bluetooth incomming call port
	public boolean m_bUseAddress = false;//PREFS
	public boolean m_bLoggingEnabled = false;//PREFS
	public boolean m_bFirstTimeEver = true; 
	public boolean m_bNotBeenConnected = true; 
	public boolean m_bReConnect = false; // if to reconnect or quit
	public String	m_sConnectionCode = ""; // Widget
	public int m_nReconnectElapse = 60;
	public int m_nReconnectTimes = 30; // times
	public boolean m_bAddIcon = true; // Should i add icon in notification menu
	public boolean m_bGetAllNumbers = false; // if yes only search for first element
	public String m_sBtReconnectTo = ""; // Name to connect to
	public boolean m_bReconnectWiFi = false;
	public boolean m_bReconnectUSB = false;
	public int	m_nWidgetType = -1;
	public String	m_sWidgetName = "";
	
}
