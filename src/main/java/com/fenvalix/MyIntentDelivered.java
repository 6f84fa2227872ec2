/*
 * Receives SMS delivery reports. It takes the address from part 1 and the entry id from part 2 of
 * the intent action, using CommandParser.ExtractPart. On RESULT_OK it sets the entry status to 0;
 * any other code sets 64. When the address is non-empty, it queues a message for the
 * administrator.
 */
package com.fenvalix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyIntentDelivered extends BroadcastReceiver
{
	/**
	 * Holds its starting value until the first report arrives; afterwards it holds the last
	 * report's code.
	 */
	private int m_nSendResult = 99999;

	
	public void onReceive(Context context, Intent intent)
	{
		m_nSendResult = getResultCode();
		String sAction = intent.getAction();
		String sAddress = CommandParser.ExtractPart(sAction, 1);
		String sEntryID = CommandParser.ExtractPart(sAction, 2);
	    switch (m_nSendResult)
	    {
		case Activity.RESULT_OK:
				CommandParser.UpdateStatusSMS(context, sEntryID, 0);
				if (sAddress.length() > 0)
				{
					String sMsg = String.format("SMS Delivered to %s",sAddress);
		            theApp.m_queue.add(SmsQueue.EVENT_SMS, "Administrator", "Administrator",sMsg);

				}
				break;
	      default:
			CommandParser.UpdateStatusSMS(context, sEntryID, 64);
			if (sAddress.length() > 0)
			{
				// Example: code 2 for address A queues "Delivery failure to A (2)".
				String sMsg = String.format("Delivery failure to %s (%d)",sAddress, m_nSendResult);
	            theApp.m_queue.add(SmsQueue.EVENT_SMS, "Administrator", "Administrator",sMsg);
	
			}
	        break;
	    }

	}
	
	public int getSendResult()
	{
		return m_nSendResult;
	}
}
