/*
 * Maps each comma-separated request from the desktop link to an action on contacts, photos, SMS,
 * the event queue or the app's texts, and returns the reply. Every call records the time of the
 * last command and resets the reply type to text. Only GetImage switches to a byte reply, which
 * the caller must fetch with GetByteResult before the next call. Contacts travel as tab-separated
 * records whose column order comes from the public fields of Contacts, so ContactToRecord and
 * RecordToContact must agree on that order.
 */
package com.fenvalix;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Base64;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Executes the desktop's commands, one request at a time, and builds the reply that the command
 * link sends back. A text reply is the returned string; a byte reply (GetReturnType() != 1) is
 * GetByteResult(), length header included.
 */
public class CommandParser {
	Context m_context;
	/**
	 * 1 means the returned text is the reply; 2, set only by GetImage, means m_byteResult is.
	 */
	int m_nReturnType = 1;
	byte[] m_byteResult;
	/**
	 * Keeps the GetFirst/GetNext position between requests, so one parser has to serve a whole
	 * listing.
	 */
	Contacts m_contacts = new Contacts();

	public void setContext(Context context) {
		m_context = context;
	}

	public int GetReturnType() {
		return m_nReturnType;
	}

	public byte[] GetByteResult() {
		return m_byteResult;
	}

	public void ExitParser() {
		// Clears the activity text so the screen no longer shows the last command once the session
		// ends.
		theApp.setActivityInfo("");
	}

	/**
	 * Part nPart of a comma-separated text, e.g. part 1 of "a,b,c" is "b"; "" past the end.
	 */
	public static String ExtractPart(String sSource, int nPart) {
		return SMSWiFi.ExtractPart(sSource, nPart);
	}

	/**
	 * Everything after the first nPart commas, commas included, so the last argument keeps its
	 * commas.
	 */
	private static String ExtractRest(String sSource, int nPart) {
		// Example: ExtractRest("SendSMS,555,Hi, you", 2) finds commas at 7 and 11 and returns "Hi,
		// you"; with fewer than nPart commas it returns "", and with nPart 0 the whole text.
		int jx = -1;
		for(int ix = 0; ix < nPart; ix++) {
			jx = sSource.indexOf(',', jx + 1);
			if(jx < 0)
				return "";
		}
		return sSource.substring(jx + 1);
	}

	public static void UpdateStatusSMS(Context context, String sID, int nStatus) {
		ContentValues values = new ContentValues();
		values.put("status", nStatus);
		try {
			// Sets the status column of the SMS row with this _id; a failure is logged and not
			// rethrown.
			context.getContentResolver().update(Uri.parse("content://sms"), values, "_id=?", new String[] {sID});
		} catch (Exception e) {
			theApp.m_log.LogString("UpdateStatusSMS: " + e.getMessage());
		}
	}

	public String ParseCommand(String sCommand) {
		// Every request, even an unknown one, counts as activity for the idle timeout that reads
		// this time.
		theApp.m_liLastCommand = System.currentTimeMillis();
		// Reset each time so a byte reply from an earlier GetImage is not reused.
		m_nReturnType = 1;
		String sCmd = ExtractPart(sCommand, 0);
		String sArg = ExtractPart(sCommand, 1);
		theApp.m_log.LogString("ParseCommand: " + sCmd);

		try {
			if(sCmd.equals("GetFirst") || sCmd.equals("GetNext")) {
				theApp.setActivityInfo("Reading contacts");
				// Argument 1 asks for each phone number with its type mark, such as [M].
				boolean bIncludeType = sArg.equals("1");
				boolean bFound = sCmd.equals("GetFirst") ? m_contacts.GetFirst(m_context, bIncludeType) : m_contacts.GetNext(m_context, bIncludeType);
				return bFound ? ContactToRecord(m_contacts) : "";
			}
			if(sCmd.equals("Add") || sCmd.equals("Update")) {
				Contacts contact = RecordToContact(ExtractRest(sCommand, 1));
				if(sCmd.equals("Add")) {
					theApp.setActivityInfo("Adding contact " + contact.m_sDisplayName);
					// Blanked so Add always creates a new contact, whatever ID the record carried;
					// the new ID becomes the reply.
					contact.m_sID = "";
					String sID = contact.Add(m_context);
					return sID.length() > 0 ? sID : "ERROR," + Contacts.m_sError;
				}
				theApp.setActivityInfo("Updating contact " + contact.m_sDisplayName);
				return contact.Update(m_context) ? "OK" : "ERROR," + Contacts.m_sError;
			}
			if(sCmd.equals("Delete")) {
				theApp.setActivityInfo("Deleting contact");
				return new Contacts().Delete(m_context, sArg) ? "OK" : "ERROR," + Contacts.m_sError;
			}
			if(sCmd.equals("GetImage")) {
				theApp.setActivityInfo("Reading contact image");
				byte[] image = Contacts.getImage(m_context.getContentResolver(), Integer.parseInt(sArg));
				if(image == null)
					return "";
				// The header counts itself: a 5-byte photo gives "00000013" followed by the 5
				// bytes.
				String sHeader = String.format("%08d", image.length + 8);
				m_byteResult = new byte[image.length + 8];
				System.arraycopy(sHeader.getBytes(), 0, m_byteResult, 0, 8);
				System.arraycopy(image, 0, m_byteResult, 8, image.length);
				m_nReturnType = 2;
				// Empty text, but m_nReturnType 2 tells the caller to send m_byteResult instead.
				return "";
			}
			if(sCmd.equals("SetImage")) {
				theApp.setActivityInfo("Storing contact image");
				// Part 1 is the contact ID and everything after the second comma is the Base64
				// photo data.
				byte[] image = Base64.decode(ExtractRest(sCommand, 2), Base64.DEFAULT);
				return Contacts.setImage(m_context, sArg, image) ? "OK" : "ERROR," + Contacts.m_sError;
			}
			if(sCmd.equals("SendSMS")) {
				theApp.setActivityInfo("Sending SMS to " + sArg);
				return SendSMS(sArg, ExtractRest(sCommand, 2));
			}
			if(sCmd.equals("GetEvent")) {
				theApp.setActivityInfo("Waiting for events");
				// false means the queue is empty, answered with empty text; otherwise the queue's
				// fields hold the oldest event, giving e.g. 1,5551234,Ann,Hi, there with commas in
				// the message left as they are.
				if(!theApp.m_queue.get())
					return "";
				return String.format("%d,%s,%s,%s", theApp.m_queue.m_nEventType, theApp.m_queue.m_sAddress,
						theApp.m_queue.m_sDisplayName, theApp.m_queue.m_sMsg);
			}
			if(sCmd.equals("SetText")) {
				theApp.setActivityInfo("Receiving texts");
				// The text after the ID keeps its commas, so "SetText,30001,Wi-Fi, fast" stores
				// "Wi-Fi, fast" under 30001, saves all texts and asks Main to redraw.
				theApp.m_settings.AddAppString(Integer.parseInt(sArg), ExtractRest(sCommand, 2));
				theApp.m_settings.SaveStrings(m_context);
				if(theApp.m_msgHandler != null)
					theApp.m_msgHandler.obtainMessage(theApp.UPDATE_TEXTS).sendToTarget();
				return "OK";
			}
		} catch (Exception e) {
			theApp.m_log.LogString("ParseCommand " + sCmd + ": " + e.getMessage());
			// Any failure, such as a non-numeric ID, becomes ERROR with the exception's message
			// instead of ending the link.
			return "ERROR," + e.getMessage();
		}
		// Reached only for an unrecognized command name, e.g. Hello gives ERROR,Hello.
		return "ERROR," + sCmd;
	}

	/**
	 * Stores the message in the sent box, sends it in parts and waits up to 30 s for the sent
	 * reports.
	 */
	private String SendSMS(String sNumber, String sText) throws InterruptedException {
		ContentValues values = new ContentValues();
		values.put("address", sNumber);
		values.put("body", sText);
		values.put("date", System.currentTimeMillis());
		values.put("status", 32); // pending
		Uri uri = m_context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
		// Number and new row ID make the delivery action unique to this message, so
		// myIntentDelivered, registered for exactly that action, gets only this message's reports.
		String sDelivered = "SMS_DELIVERED," + sNumber + "," + uri.getLastPathSegment();
		m_context.registerReceiver(theApp.myIntentDelivered, new IntentFilter(sDelivered));

		SmsManager sms = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
		ArrayList<String> parts = sms.divideMessage(sText);
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
		// One sent and one delivery intent per part; all parts share the same two actions.
		for(int ix = 0; ix < parts.size(); ix++) {
			sentIntents.add(PendingIntent.getBroadcast(m_context, 0, new Intent("SMS_SENT"), 0));
			deliveryIntents.add(PendingIntent.getBroadcast(m_context, 0, new Intent(sDelivered), 0));
		}
		theApp.m_nTotalSMSRecv = parts.size();
		theApp.m_nCountSMSRecv = 0;
		// 99999 is the value meaning no result has arrived yet; clearing first keeps a previous
		// send's result from ending the wait at once.
		theApp.myIntentReceiver.clearSendResult();

		theApp.m_bLongOperation = true;
		try {
			sms.sendMultipartTextMessage(sNumber, null, parts, sentIntents, deliveryIntents);
			// 300 waits of 100 ms give the 30 s limit; on timeout the reply is ERROR,99999.
			for(int ix = 0; ix < 300 && theApp.myIntentReceiver.getSendResult() == 99999; ix++)
				Thread.sleep(100);
		} finally {
			// Cleared in finally so an interrupted wait does not leave the flag set.
			theApp.m_bLongOperation = false;
		}
		int nResult = theApp.myIntentReceiver.getSendResult();
		return nResult == Activity.RESULT_OK ? "OK" : "ERROR," + nResult;
	}

	/**
	 * The public fields of Contacts in declaration order, m_sID to m_sURL.
	 */
	private static ArrayList<Field> RecordFields() {
		ArrayList<Field> fields = new ArrayList<Field>();
		for(Field f : Contacts.class.getDeclaredFields()) {
			// Static fields such as m_sError are skipped; anything public and non-static becomes a
			// record column.
			if(Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()))
				fields.add(f);
		}
		return fields;
	}

	static String ContactToRecord(Contacts contact) throws IllegalAccessException {
		ArrayList<String> values = new ArrayList<String>();
		for(Field f : RecordFields())
			values.add(f.getType() == String.class ? (String) f.get(contact) : String.join(";", contact.m_sPhoneArray));
		return String.join("\t", values);
	}

	static Contacts RecordToContact(String sRecord) throws IllegalAccessException {
		Contacts contact = new Contacts();
		// -1 keeps trailing empty columns; columns missing at the end read as empty.
		String[] values = sRecord.split("\t", -1);
		ArrayList<Field> fields = RecordFields();
		for(int ix = 0; ix < fields.size(); ix++) {
			String sValue = ix < values.length ? values[ix] : "";
			if(fields.get(ix).getType() == String.class)
				fields.get(ix).set(contact, sValue);
			else {
				// Empty pieces are skipped, so an empty column adds no phone and "a;;b" adds two.
				for(String sPhone : sValue.split(";"))
					if(sPhone.length() > 0)
						contact.m_sPhoneArray.add(sPhone);
			}
		}
		return contact;
	}
}
