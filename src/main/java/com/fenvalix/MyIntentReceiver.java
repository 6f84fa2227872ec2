/*
 * Tracks sent reports for a message that may be split into parts. Each callback raises
 * theApp.m_nCountSMSRecv, and OK is recorded only once that count reaches theApp.m_nTotalSMSRecv.
 * Any of the four listed SmsManager errors is recorded at once. Other result codes leave the
 * stored result unchanged. getSendResult reads the stored value and clearSendResult restores the
 * starting value.
 */
package com.fenvalix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsManager;

public class MyIntentReceiver extends BroadcastReceiver
{
	private int m_nSendResult = 99999;

	
	public void onReceive(Context context, Intent intent)
	{
	    int nResult = getResultCode();
	    String sAction = intent.getAction();
	    String sParam = "";
	    // A missing or null errorCode extra is logged as an empty string.
	    if (intent.hasExtra("errorCode"))
	    {
	    	sParam = intent.getStringExtra("errorCode");
	    	if (sParam == null) {
		    	sParam="";
	    	}
	    }

	    // Counted before the version check and the switch, so the current callback is included in
	    // the comparison.
	    theApp.m_nCountSMSRecv++;
	    theApp.m_log.LogString("onReceive: " + sAction + String.format(" result:%d",nResult) + " Param:" + sParam);
	    // On releases before 4 (API level 14) each OK callback counts as the last part. The API
	    // level is compared, since the release text "10" and later sorts before "4".
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	// old OS
	    	theApp.m_nCountSMSRecv = theApp.m_nTotalSMSRecv;
	    }
	    switch (nResult)
	    {
	        case Activity.RESULT_OK:
	        	// Example: with three parts, the first two OK callbacks leave the result unchanged
	        	// and the third sets RESULT_OK. An error stored earlier is then overwritten.
	        	if (theApp.m_nCountSMSRecv >= theApp.m_nTotalSMSRecv) {
	        		m_nSendResult = Activity.RESULT_OK;
	        	}
	            break;
	        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	            m_nSendResult = nResult;
	            break;
	        case SmsManager.RESULT_ERROR_NO_SERVICE:
	            m_nSendResult = nResult;
	            break;
	        case SmsManager.RESULT_ERROR_NULL_PDU:
	            m_nSendResult = nResult;
	            break;
	        case SmsManager.RESULT_ERROR_RADIO_OFF:
	        	m_nSendResult = nResult;
	            break;
	    }

	}
	
	public int getSendResult()
	{
		return m_nSendResult;
	}
	
	public void clearSendResult()
	{
		// Restores the value the field starts with.
		m_nSendResult = 99999;
	}
}
