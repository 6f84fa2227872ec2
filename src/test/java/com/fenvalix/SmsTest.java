/*
 * Tests the app's SMS and call handling end to end through the Robolectric shadows: a SendSMS
 * command is run on its own thread, the radio's recorded message is inspected, and its sent and
 * delivery PendingIntents are fired by hand. Replies and stored status are then checked, and
 * incoming SMS and calls are checked as events queued for GetEvent.
 */
package com.fenvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Sending SMS with its reports, and incoming SMS and calls queued for GetEvent.
 */
public class SmsTest extends AppTestBase {

	/**
	 * Runs SendSMS on the command thread, as the link does, until the radio has the message.
	 */
	private FutureTask<String> Send(String sText) throws Exception {
		// The command blocks until the app's sent reports come back, so it runs as a FutureTask.
		// This helper returns as soon as the radio has the message, while the reply is still
		// pending.
		CommandParser parser = new CommandParser();
		parser.setContext(m_app);
		FutureTask<String> send = StartDesktop(() -> parser.ParseCommand("SendSMS,5551234," + sText));
		RunUntil(() -> Radio().getLastSentMultipartTextMessageParams() != null);
		return send;
	}

	/**
	 * The tests read the app's outgoing message from the shadow of the default-subscription
	 * SmsManager.
	 */
	private static ShadowSmsManager Radio() {
		return shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()));
	}

	/**
	 * Idling the main looper after send lets the app's receiver handle the report before the next
	 * assertion.
	 */
	private void Report(PendingIntent report, int nResult) throws Exception {
		report.send(m_app, nResult, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int StoredStatus() {
		Cursor c = m_app.getContentResolver().query(Uri.parse("content://sms"), new String[] {"status"}, null, null, null);
		c.moveToFirst();
		return c.getInt(0);
	}

	@Test
	public void longSmsIsSentInThreePartsAndRepliesOkOnceAllAreSent() throws Exception {
		// 14 characters times 25 gives 350, which the test expects to be split into three parts.
		String sText = "Hello, world. ".repeat(25);
		FutureTask<String> send = Send(sText);
		ShadowSmsManager.TextMultipartParams sent = Radio().getLastSentMultipartTextMessageParams();
		assertEquals("5551234", sent.getDestinationAddress());
		assertEquals(3, sent.getParts().size());
		assertEquals(sText, String.join("", sent.getParts()));
		// 32 is the Telephony status for pending: the message is stored before any report arrives.
		assertEquals(32, StoredStatus());
		Report(sent.getSentIntents().get(0), Activity.RESULT_OK);
		Report(sent.getSentIntents().get(1), Activity.RESULT_OK);
		// Gives the command thread time to reply too early if it would, so the next assertion
		// shows that the reply waits for the last of the three sent reports.
		Thread.sleep(300);
		assertFalse(send.isDone());
		Report(sent.getSentIntents().get(2), Activity.RESULT_OK);
		assertEquals("OK", Await(send));
	}

	@Test
	public void sendErrorRepliesWithItsCode() throws Exception {
		FutureTask<String> send = Send("Hi");
		Report(Radio().getLastSentMultipartTextMessageParams().getSentIntents().get(0), SmsManager.RESULT_ERROR_NO_SERVICE);
		// SmsManager.RESULT_ERROR_NO_SERVICE is 4, so the reply carries the failing result code as
		// a number.
		assertEquals("ERROR,4", Await(send));
	}

	@Test
	public void deliveryReportSetsStoredStatusAndIsQueued() throws Exception {
		FutureTask<String> send = Send("Hi");
		List<PendingIntent> reports = Radio().getLastSentMultipartTextMessageParams().getDeliveryIntents();
		Report(Radio().getLastSentMultipartTextMessageParams().getSentIntents().get(0), Activity.RESULT_OK);
		// The delivery report is fired only after the command has replied, so it arrives as a
		// later event, not as part of the SendSMS reply.
		Await(send);
		Report(reports.get(0), Activity.RESULT_OK);
		// 0 is the Telephony status for complete, set when the delivery report comes in.
		assertEquals(0, StoredStatus());
		assertEquals("1,Administrator,Administrator,SMS Delivered to 5551234", new CommandParser().ParseCommand("GetEvent"));
	}

	@Test
	public void incomingSmsIsQueued() {
		// SMS-DELIVER from 5551234, 7-bit text "Hi"
		byte[] pdu = {0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xF4, 0x00, 0x00,
				0x52, 0x01, 0x12, 0x00, 0x00, 0x00, 0x00, 0x02, (byte) 0xC8, 0x34};
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu});
		new SmsReceiver().onReceive(m_app, sms);
		assertTrue(theApp.m_queue.get());
		assertEquals("5551234 Hi", theApp.m_queue.m_sAddress + " " + theApp.m_queue.m_sMsg);
	}

	@Test
	public void ringingCallIsQueued() {
		m_app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5556789"));
		// Delivers the phone-state broadcast to the app's receiver before the event queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2,5556789,5556789,Incoming call", new CommandParser().ParseCommand("GetEvent"));
	}
}
