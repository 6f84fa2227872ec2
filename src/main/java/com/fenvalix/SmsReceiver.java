/*
 * Turns an incoming SMS broadcast into queue events, joining consecutive PDUs from the same
 * originating address (case-insensitive) into one body. Each PDU is parsed one step ahead so its
 * address can be compared. An entry is queued when the next PDU comes from another address or the
 * last PDU is reached. Example: PDUs from X, X, Y queue X with both bodies joined, then Y.
 */
package com.fenvalix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		SmsMessage[] msgs = null;
		String strAddr = "";
		String strDisplayAddr = "";
		String strBody = "";


		if (bundle != null) {
			Object[] pdus = (Object[]) bundle.get("pdus");
			msgs = new SmsMessage[pdus.length];
			msgs[0] = SmsMessage.createFromPdu((byte[])pdus[0]);

			for (int i = 0; i < msgs.length; i++) {
				// check if next is a new sms or a part of the last message
				if(strAddr.compareToIgnoreCase(msgs[i].getOriginatingAddress()) == 0) 
					strBody += msgs[i].getMessageBody().toString();
				else
					strBody = msgs[i].getMessageBody().toString();
				strAddr = msgs[i].getOriginatingAddress();
				strDisplayAddr = msgs[i].getDisplayOriginatingAddress();

				if(i+1 < msgs.length) {
					msgs[i+1] = SmsMessage.createFromPdu((byte[])pdus[i+1]);
					if(strAddr.compareToIgnoreCase(msgs[i+1].getOriginatingAddress()) != 0) 
						theApp.m_queue.add(SmsQueue.EVENT_SMS, strAddr, strDisplayAddr, strBody);
				}
				else {
					theApp.m_queue.add(SmsQueue.EVENT_SMS, strAddr, strDisplayAddr, strBody);
				}
			}
		}
	}
}
