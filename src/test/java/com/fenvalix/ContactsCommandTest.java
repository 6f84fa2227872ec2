/*
 * Drives contact commands through one CommandParser as the link would: add, list, update, photo
 * and delete, plus two cases on how mobile, fax and home numbers survive a round trip.
 */
package com.fenvalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;

import java.util.Arrays;

/**
 * The desktop's contact commands, through ParseCommand as the command link calls it.
 */
public class ContactsCommandTest extends AppTestBase {

	@Test
	public void contactIsAddedListedUpdatedGivenPhotoAndDeleted() throws Exception {
		CommandParser parser = new CommandParser();
		parser.setContext(m_app);
		Contacts sample = new Contacts();
		sample.FekaData();
		String sRecord = CommandParser.ContactToRecord(sample);

		String sID = parser.ParseCommand("Add," + sRecord);
		String sListed = parser.ParseCommand("GetFirst");
		// The sample record's first column is empty, so the listed record is the new ID followed
		// by the added record.
		assertEquals(sID + sRecord, sListed);
		assertEquals("", parser.ParseCommand("GetNext"));

		// Update needs the real ID in the record; the company's comma survives because records are
		// split on tabs.
		sample.m_sID = sID;
		sample.m_sCompany = "Bolaget, AB";
		sample.m_sPhoneArray.set(0, "222222");
		assertEquals("OK", parser.ParseCommand("Update," + CommandParser.ContactToRecord(sample)));
		String[] fields = parser.ParseCommand("GetFirst,1").split("\t", -1);
		assertEquals("Bolaget, AB", fields[5]);
		// Column 13 holds the first phone, marked [M] because GetFirst,1 asks for types.
		assertEquals("222222[M]", fields[13]);

		byte[] photo = {1, 2, 3, 4, 5};
		assertEquals("OK", parser.ParseCommand("SetImage," + sID + "," + Base64.encodeToString(photo, Base64.NO_WRAP)));
		// After SetImage, column 11 of the listing holds the contact's ID.
		assertEquals(sID, parser.ParseCommand("GetFirst").split("\t", -1)[11]);
		parser.ParseCommand("GetImage," + sID);
		assertEquals(2, parser.GetReturnType());
		// 5 bytes of photo plus 8 of header give "00000013".
		assertArrayEquals("00000013".getBytes(), Arrays.copyOf(parser.GetByteResult(), 8));
		assertArrayEquals(photo, Arrays.copyOfRange(parser.GetByteResult(), 8, 13));

		assertEquals("OK", parser.ParseCommand("Delete," + sID));
		assertEquals("", parser.ParseCommand("GetFirst"));
		// A second delete of the same ID reports the Contacts error text.
		assertEquals("ERROR,Could not find raw id. ", parser.ParseCommand("Delete," + sID));
	}

	@Test
	public void contactWithoutMobileIsReadWholeAndKeepsItsFaxAndMailThroughUpdate() throws Exception {
		CommandParser parser = new CommandParser();
		parser.setContext(m_app);
		Contacts sample = new Contacts();
		sample.FekaData();
		sample.m_sPhoneArray.clear();
		sample.m_sFaxHome = "333333";
		String sAdded = CommandParser.ContactToRecord(sample);

		String sID = parser.ParseCommand("Add," + sAdded);
		String sRecord = parser.ParseCommand("GetFirst");
		assertEquals(sID + sAdded, sRecord);
		// Feeding the listed record straight back must change nothing, which the second listing
		// checks.
		assertEquals("OK", parser.ParseCommand("Update," + sRecord));
		assertEquals(sRecord, parser.ParseCommand("GetFirst"));
	}

	@Test
	public void withAllNumbersListedAHomeNumberIsNotStoredAsMobileToo() throws Exception {
		theApp.m_settings.m_bGetAllNumbers = true;
		CommandParser parser = new CommandParser();
		parser.setContext(m_app);
		Contacts sample = new Contacts();
		sample.FekaData();
		sample.m_sPhoneArray.set(0, "444444");
		sample.m_sPhoneHome = "444444";

		parser.ParseCommand("Add," + CommandParser.ContactToRecord(sample));
		String[] fields = parser.ParseCommand("GetFirst,1").split("\t", -1);
		// Reset before asserting so a failed assertion does not leave the setting on for later
		// tests.
		theApp.m_settings.m_bGetAllNumbers = false;
		// With all numbers listed, 444444 appears as home in both columns 13 and 15, not as
		// mobile.
		assertEquals("444444[H]", fields[13]);
		assertEquals("444444[H]", fields[15]);
	}
}
