/*
 * Turns the phone's ringing broadcast into a call event on the shared queue that the desktop polls
 * with GetEvent.
 */
package com.fenvalix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Queues an incoming call for GetEvent when the phone starts ringing.
 */
public class CallBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String sState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if(TelephonyManager.EXTRA_STATE_RINGING.equals(sState)) {
			String sNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			// A missing number is queued as empty text, used both as address and as display name.
			if(sNumber == null)
				sNumber = "";
			theApp.m_queue.add(SmsQueue.EVENT_CALL, sNumber, sNumber, "Incoming call");
		}
	}
}
