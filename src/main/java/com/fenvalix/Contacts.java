/*
 * Reads contacts from the Android contacts provider one at a time into public string fields, and
 * writes those fields back as a new contact, as changes to an existing one, or as a deletion.
 * Reading walks a cursor: GetFirst queries the visible contacts into m_cursor and loads the group
 * table, then each GetNext moves the cursor and fills the fields through one query per data kind
 * on ContactsContract.Data, keyed by m_sID. Add builds one ContentProviderOperation batch whose
 * first operation inserts the raw contact and whose later operations back-reference it. Update
 * looks up the raw id and then runs one batch per data kind, stopping at the first step that
 * fails. Because reads and writes share the same fields, a contact filled by GetNext can be edited
 * and passed to Update. Failures are logged through theApp.m_log, and most write paths also store
 * the message in the static m_sError.
 */
package com.fenvalix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One instance holds the fields of a single contact at a time. Each GetNext overwrites them, so a
 * caller must copy what it needs before the next call.
 */
public class Contacts
{
	/**
	 * Static, so every instance shares it. FindRawID, LoadGroups, GetGroupName, AddToVisibleGroup,
	 * Add, Delete and the Update steps set it when they fail. Nothing in this class resets it, so
	 * a message from an earlier failure can still be there after a later call succeeds.
	 */
	public static String m_sError = "";
	
	/**
	 * Pairs a group row id with its display title, as read by LoadGroups. GetGroupName searches a
	 * list of these in order and compares ids as strings.
	 */
	@SuppressWarnings("unused")
	private class GroupItem
	{
		public String m_sName = "";
		public String m_sID = "";
	}
	
	/**
	 * Aggregate contact id (Contacts._ID) of the current contact. Every per-kind query and every
	 * Update selection uses it as CONTACT_ID, and Add stores the new contact's id here and returns
	 * it. Update does nothing while it is empty.
	 */
	public String m_sID = "";
	/**
	 * Account type of the contact's first raw contact, set by GetType. IsGoogle tests it to choose
	 * how email slots map to types. Add looks up an account of this type, and an empty value makes
	 * Add create a device-local contact.
	 */
	public String m_sType = "";
	public String m_sDisplayName = "";
	public String m_sFirstName = "";
	public String m_sLastName = "";
	public String m_sCompany = "";
	public String m_sPrefix = "";
	public String m_sTitle = "";
	public String m_sMail1 = "";
	public String m_sMail2 = "";
	public String m_sMail3 = "";
	/**
	 * Set to the contact id when the contact has a PHOTO_ID, and left empty otherwise. It holds
	 * the key that getImage takes, not image data.
	 */
	public String m_sImage = "";
	/**
	 * Comma-separated titles of the contact's groups, built by GetGroups. Add and Update do not
	 * write it back.
	 */
	public String m_sCategory = "";
	/**
	 * Raw contact id that Update gets from FindRawID before any Update step runs. Insert
	 * operations in those steps attach new Data rows to it, because an insert needs a raw id.
	 * Updates and deletes select by CONTACT_ID instead.
	 */
	private String m_sRawID;
	/**
	 * Numbers collected by GetPhones. Add and Update store the entry that GetMobile picks as the
	 * mobile number.
	 */
	public ArrayList<String> m_sPhoneArray = new ArrayList<String>();
	/**
	 * The single-number phone fields start out null until Reset or GetNext runs. CheckNull turns
	 * null into "". The write methods call length() on each of them, so they must be non-null
	 * before Add or Update.
	 */
	public String m_sPhoneCar;
	public String m_sPhoneHome;
	public String m_sPhoneWork;
	public String m_sPhoneOther;
	public String m_sFaxHome;
	public String m_sFaxWork;
	public String m_sPhoneMMS;
	public String m_sPhoneRadio;
	public String m_sPhonePager;
	public String m_sPhoneCompany;
	public String m_sPhoneAssistant;
	/**
	 * Dates are kept in the internal 14-character form, yyyyMMdd followed by six zeros, e.g.
	 * "19620527000000". DateToInternal and InternalToDate convert between this form and the
	 * provider's yyyy-MM-dd text.
	 */
	public String m_sBirthDay;
	public String m_sAnniversary;
	public String m_sWorkStreet;
	public String m_sWorkCity;
	public String m_sWorkState;
	public String m_sWorkZIP;
	public String m_sWorkCountry;
	public String m_sHomeStreet;
	public String m_sHomeCity;
	public String m_sHomeState;
	public String m_sHomeZIP;
	public String m_sHomeCountry;
	public String m_sOtherStreet;
	public String m_sOtherCity;
	public String m_sOtherState;
	public String m_sOtherZIP;
	public String m_sOtherCountry;
	/**
	 * One instant-messaging handle. It is read from the DATA column of the first IM row, and new
	 * rows are written with protocol MSN.
	 */
	public String m_sIM;
	public String m_sNote;
	public String m_sURL;
	/**
	 * Cursor over the visible contacts, opened by GetFirst and advanced by GetNext. GetNext closes
	 * it once it moves past the last row. A later GetNext then throws inside its try block and
	 * returns false.
	 */
	private Cursor m_cursor;
	/**
	 * Operation list that Add, Delete and each Update step rebuild before they use it. Each of
	 * them applies the list as one batch, and sometimes two.
	 */
	private ArrayList<ContentProviderOperation> m_ops;
	/**
	 * Snapshot of up to the first three email addresses already stored for the contact. TestMail
	 * fills it and CompareMail compares it with m_sMail1..3.
	 */
	private String m_sMailTest1;
	private String m_sMailTest2;
	private String m_sMailTest3;
	/**
	 * Group id and title table that LoadGroups fills during GetFirst and GetGroups uses to resolve
	 * membership rows. Entries are only ever appended, so calling GetFirst twice on one object
	 * lists each group twice. Lookups still stop at the first match.
	 */
	private ArrayList<GroupItem> m_groups = new ArrayList<GroupItem>();   
	
	/*************************************************************************************
	 * Fyller en uppgift med testdata
	 *************************************************************************************/
	public void FekaData()
	{
		// Clears the object, then fills a fixed sample contact: one mobile number, two emails,
		// parts of a home and a work address, organisation, both dates in internal form, note and
		// URL. m_sType stays empty, so Add would create the sample as a local contact.
		m_sID = "";
		Reset();
    	
    	m_sDisplayName = "Testa Persson";
    	m_sFirstName = "";
    	m_sLastName = "";
    	m_sPhoneArray.add("111111");
    	m_sMail1 = "test1@mail.example";
    	m_sMail2 = "test2@mail.example";
    	m_sHomeStreet = "hemmagatan";
    	m_sHomeCountry = "hemmaland";
    	m_sWorkStreet = "workgatan";
    	m_sWorkCountry = "workland";
    	m_sCompany = "testbolaget";
    	m_sTitle = "progrmmarer";
    	// Internal date form, which InternalToDate turns into "1962-05-27" when the contact is
    	// written.
    	m_sBirthDay = "19620527000000";
    	m_sAnniversary = "19620727000000";
    	m_sNote = "anteckning";
    	m_sURL = "www.page.example";
	}
	
	/*************************************************************************************
	 * Tömmer alla värden
	 *************************************************************************************/
	private void Reset()
	{
    	// Sets every data field to "" and empties m_sPhoneArray, so nothing from the previous
    	// contact carries over to the next one. m_cursor, m_groups, m_sRawID and the m_sMailTest
    	// fields are not touched.
    	m_sID = "";
    	m_sType = "";
    	m_sDisplayName = "";
    	m_sFirstName = "";
    	m_sLastName = "";
    	m_sCompany = "";
    	m_sPrefix = "";
    	m_sTitle = "";
    	m_sMail1 = "";
    	m_sMail2 = "";
    	m_sMail3 = "";
    	m_sImage = "";
    	m_sCategory = "";
    	// The list is emptied in place rather than replaced, so any reference a caller already
    	// holds also ends up empty.
    	m_sPhoneArray.clear();
    	m_sPhoneCar = "";
    	m_sPhoneHome = "";
    	m_sPhoneWork = "";
    	m_sPhoneOther = "";
    	m_sFaxHome = "";
    	m_sFaxWork = "";
    	m_sPhoneMMS = "";
    	m_sPhoneRadio = "";
    	m_sPhonePager = "";
    	m_sPhoneCompany = "";
    	m_sPhoneAssistant = "";
    	m_sBirthDay = "";
    	m_sAnniversary = "";
    	m_sWorkStreet = "";
    	m_sWorkCity = "";
    	m_sWorkState = "";
    	m_sWorkZIP = "";
    	m_sWorkCountry = "";
    	m_sHomeStreet = "";
    	m_sHomeCity = "";
    	m_sHomeState = "";
    	m_sHomeZIP = "";
    	m_sHomeCountry = "";
    	m_sOtherStreet = "";
    	m_sOtherCity = "";
    	m_sOtherState = "";
    	m_sOtherZIP = "";
    	m_sOtherCountry = "";
    	m_sIM = "";
    	m_sNote = "";
    	m_sURL = "";
	}
	
	private void CheckNull()
	{
    	// Replaces null with "" in the same string fields that Reset clears. Cursor getString
    	// returns null for empty columns, and the Add and Update code calls length() on these
    	// fields without checking for null first. Entries inside m_sPhoneArray are not checked.
    	if(m_sID == null)
    		m_sID = "";
    	if(m_sType == null)
    		m_sType = "";
    	if(m_sDisplayName == null)
    		m_sDisplayName = "";
    	if(m_sFirstName == null)
    		m_sFirstName = "";
    	if(m_sLastName == null)
    		m_sLastName = "";
    	if(m_sCompany == null)
    		m_sCompany = "";
    	if(m_sPrefix == null)
    		m_sPrefix = "";
    	if(m_sTitle == null)
    		m_sTitle = "";
    	if(m_sMail1 == null)
    		m_sMail1 = "";
    	if(m_sMail2 == null)
    		m_sMail2 = "";
    	if(m_sMail3 == null)
    		m_sMail3 = "";
    	if(m_sImage == null)
    		m_sImage = "";
    	if(m_sCategory == null)
    		m_sCategory = "";
    	if(m_sPhoneCar == null)
    		m_sPhoneCar = "";
    	if(m_sPhoneHome == null)
    		m_sPhoneHome = "";
    	if(m_sPhoneWork == null)
    		m_sPhoneWork = "";
    	if(m_sPhoneOther == null)
    		m_sPhoneOther = "";
    	if(m_sFaxHome == null)
    		m_sFaxHome = "";
    	if(m_sFaxWork == null)
    		m_sFaxWork = "";
    	if(m_sPhoneMMS == null)
    		m_sPhoneMMS = "";
    	if(m_sPhoneRadio == null)
    		m_sPhoneRadio = "";
    	if(m_sPhonePager == null)
    		m_sPhonePager = "";
    	if(m_sPhoneCompany == null)
    		m_sPhoneCompany = "";
    	if(m_sPhoneAssistant == null)
    		m_sPhoneAssistant = "";
    	if(m_sBirthDay == null)
    		m_sBirthDay = "";
    	if(m_sAnniversary == null)
    		m_sAnniversary = "";
    	if(m_sWorkStreet == null)
    		m_sWorkStreet = "";
    	if(m_sWorkCity == null)
    		m_sWorkCity = "";
    	if(m_sWorkState == null)
    		m_sWorkState = "";
    	if(m_sWorkZIP == null)
    		m_sWorkZIP = "";
    	if(m_sWorkCountry == null)
    		m_sWorkCountry = "";
    	if(m_sHomeStreet == null)
    		m_sHomeStreet = "";
    	if(m_sHomeCity == null)
    		m_sHomeCity = "";
    	if(m_sHomeState == null)
    		m_sHomeState = "";
    	if(m_sHomeZIP == null)
    		m_sHomeZIP = "";
    	if(m_sHomeCountry == null)
    		m_sHomeCountry = "";
    	if(m_sOtherStreet == null)
    		m_sOtherStreet = "";
    	if(m_sOtherCity == null)
    		m_sOtherCity = "";
    	if(m_sOtherState == null)
    		m_sOtherState = "";
    	if(m_sOtherZIP == null)
    		m_sOtherZIP = "";
    	if(m_sOtherCountry == null)
    		m_sOtherCountry = "";
    	if(m_sIM == null)
    		m_sIM = "";
    	if(m_sNote == null)
    		m_sNote = "";
    	if(m_sURL == null)
    		m_sURL = "";   	
	}
	
	/*************************************************************************************
	 * Tanka in alla grupper
	 *************************************************************************************/
    private void LoadGroups(Context ctx)
    {
        // Reads every row of the Groups table, across all accounts, and appends an id and title
        // pair for each one to m_groups.
        Uri uri = ContactsContract.Groups.CONTENT_URI; 
        String[] projection = new String[] {
                ContactsContract.Groups._ID, 
                ContactsContract.Groups.TITLE}; 

        Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null); 
        if(cursor != null)
        {
            try {
				while (cursor.moveToNext()) 
				{
				    String sID = cursor.getString(0); 
				    String sName = cursor.getString(1);
				    GroupItem g = new GroupItem();
				    
					// A title that starts with "System Group:" loses that prefix, e.g. "System
					// Group:My Contacts" becomes "My Contacts". The length check leaves a bare
					// "System Group:" (13 characters) unchanged. A null title throws and ends the
					// loop in the catch.
					int ix = sName.indexOf("System Group:");
					if(ix == 0  &&  sName.length() > 13)
						sName = sName.substring(13);
				    
				    g.m_sID = sID;
				    g.m_sName = sName;
				    m_groups.add(g);			    
				}
			} catch (Exception e) {
				m_sError = e.getMessage();
				theApp.m_log.LogString("Contact::LoadGroups: " + e.getMessage());
			}
            cursor.close();
        }
    }

    /*************************************************************************************
     * Returnerar raw-id. Denna behövs för att ändra och ta bort
     *************************************************************************************/
	private static String FindRawID(Context ctx, String sID)
	{
		// Returns the _ID of the first raw contact that belongs to aggregate contact sID. It
		// returns "" when no row is found or the query throws. If a contact has several raw
		// contacts, for example one per account, only the first row the provider returns is used.
		String sRawID = "";
		
		String where = ContactsContract.RawContacts.CONTACT_ID + " = ?";
		String[] whereParameters = new String[]{sID};
		Cursor c = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, where, whereParameters, null);
		if(c != null)
		{
			try {
				if(c.moveToFirst())
				{
					// Contacts._ID and RawContacts._ID are the same column name, "_id", so this
					// reads the raw contact's own id.
					sRawID = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));						
				}
			} catch (Exception e) {
				theApp.m_log.LogString("Contact::FindRawID: " + e.getMessage());
			}
			c.close();
		}
		// The empty case also leaves a message in m_sError. Callers check the returned string
		// themselves.
		if(sRawID == null || sRawID == "")
		{
			m_sError = "Could not find raw id. ";
		}
		
		return sRawID;
	}
	
	/*************************************************************************************
	 * Tanka ut första kontaktuppgiften, sedan kan med GetNext läsa in nästa osv
	 *************************************************************************************/
	public boolean GetFirst(Context ctx, boolean bIncludeType)
	{
		// Starts a walk over the contacts in visible groups. It opens m_cursor, logs the row
		// count, loads the group table, then reads the first contact through GetNext. It returns
		// false when the query fails or there is no contact to read.
		boolean bRet = false;
		String selection = "";

		String[] projection = new String[] {
						ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts.PHOTO_ID,
						ContactsContract.Contacts.HAS_PHONE_NUMBER,
						};
		
		// IN_VISIBLE_GROUP = 1 limits the walk to contacts that belong to at least one visible
		// group.
		selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '" + ("1") + "'";
		
		try {
			m_cursor =  ctx.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, projection, selection, null, null);
			
			// If the query returned null, getCount throws here. bRet then stays false and GetNext
			// is not called.
			String sTxt = String.format("Antal kontakter:%d", m_cursor.getCount());
			theApp.m_log.LogString(sTxt);
			
			bRet = true;
			
		} catch (Exception e) {
			theApp.m_log.LogString("Contact::GetFirst: " + e.getMessage());
		}
		 
		// Groups are loaded before the first GetNext so that GetGroups can turn membership ids
		// into titles.
		LoadGroups(ctx);

		if(bRet)
			bRet = GetNext(ctx, bIncludeType);
		
		return bRet;
	}

	/*************************************************************************************
	 * Hämtar fullständigt namn
	 *************************************************************************************/
	private boolean GetNames(Context ctx)
	{
		// Reads the given name, family name and prefix from the first StructuredName row of the
		// contact. It returns true even when there is no such row; only an exception gives false.
		// GetNext passes this value on as its own result.
		boolean bRet = false;
		
		try
		{
			String where =  ContactsContract.Data.CONTACT_ID + " = ? AND " + 
						    ContactsContract.Data.MIMETYPE + " = ?";
		
			String[] whereParameters = new String[]{
						    m_sID, 
						    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
			
			String[] projection = new String[]
			{
				ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
				ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
				ContactsContract.CommonDataKinds.StructuredName.PREFIX,
			};
			
			Cursor cursorStructuredName = ctx.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					projection,
					where, whereParameters, null);
			
			if (cursorStructuredName != null)
			{
				if(cursorStructuredName.moveToNext()) {
					// The projection order is family, given, prefix, so index 1 is the given name
					// and index 0 the family name.
					m_sFirstName = cursorStructuredName.getString(1);
					m_sLastName = cursorStructuredName.getString(0);
					m_sPrefix = cursorStructuredName.getString(2);
				}
				cursorStructuredName.close();
			}
			
			bRet = true;
		}
		catch(Exception e)
		{
			theApp.m_log.LogString("Contact::GetNames: " + e.getMessage());
		}

		return bRet;
	}

	/**
	 * Searches m_groups in order and returns the title of the first group whose id equals
	 * sGroupID, or "" when none does. The loop stops as soon as bFound is set.
	 */
	private String GetGroupName(Context ctx, String sGroupID)
	{
		String sName = "";
		boolean bFound = false;
		
		try {
			for(int ix = 0; !bFound && ix < m_groups.size(); ++ix)
			{
				GroupItem g = m_groups.get(ix);
				if(g.m_sID.compareTo(sGroupID) == 0)
				{
					bFound = true;
					sName = g.m_sName;
				}
			}
		} catch (Exception e) {
			m_sError = e.getMessage();
			theApp.m_log.LogString("Contact::GetGroupName: " + e.getMessage());
		}

		return sName;
	}
	
	/**
	 * Appends the title of every group the contact belongs to onto m_sCategory. For example,
	 * memberships in groups whose titles are "Friends" and "Work" give "Friends,Work". A
	 * membership whose group id is not in m_groups adds nothing.
	 */
	private boolean GetGroups(Context ctx)
	{
		boolean bRet = false;
		
		try
		{
			String where =  ContactsContract.Data.CONTACT_ID + " = ? AND " + 
						    ContactsContract.Data.MIMETYPE + " = ?";
		
			String[] whereParameters = new String[]{
						    m_sID, 
						    ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
			
			String[] projection = new String[]
			{
					ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
			};
			
			Cursor cursorGroup = ctx.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					projection,
					where, whereParameters, null);
			
			if (cursorGroup != null)
			{
				while (cursorGroup.moveToNext()) 
				{
					String sGroupID = cursorGroup.getString(0);
					String sName = GetGroupName(ctx, sGroupID);
					if(sName.length() > 0)
					{
						// A comma goes only between two names, so the result never starts with a
						// comma. This depends on Reset having emptied m_sCategory first.
						if(m_sCategory.length() > 0)
							m_sCategory += ",";
						m_sCategory += sName;
					}
				}
				
				cursorGroup.close();
			}
			
			bRet = true;
		}
		catch(Exception e)
		{
			theApp.m_log.LogString("Contact::GetGroups: " + e.getMessage());
		}
		
		return bRet;
	}
	
	/**
	 * Takes the note from the first Note row only. m_sNote stays "" when the contact has none.
	 */
	private boolean GetNote(Context ctx)
	{
		boolean bRet = false;
		
		try
		{
			String noteWhere = Data.CONTACT_ID + " = ? AND " + 
							   Data.MIMETYPE + " = ?";
			String[] noteWhereParams = new String[]{
					m_sID,
					ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};

			String[] projection = new String[]{	ContactsContract.CommonDataKinds.Note.NOTE};
			
			Cursor noteCur = ctx.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					projection, 
					noteWhere, 
					noteWhereParams, 
					null);
			
			if (noteCur != null)
			{
				if (noteCur.moveToFirst())
					m_sNote = noteCur.getString(0);
				
				noteCur.close();
			}
			
			bRet = true;
		}
		catch(Exception e)
		{
			theApp.m_log.LogString("Contact::GetNote: " + e.getMessage());
		}
		
		return bRet;
	}
	
	/**
	 * Takes the URL from the first Website row, whatever its website type. m_sURL stays "" when
	 * there is none.
	 */
	private boolean GetURL(Context ctx)
	{
		boolean bRet = false;
		
		try
		{
			String urlWhere =  ContactsContract.Data.CONTACT_ID + " = ? AND " + 
				   		      ContactsContract.Data.MIMETYPE + " = ?";			
			String[] urlWhereParams = new String[]{
					m_sID, 
					ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};			

			String[] projection = new String[]{	ContactsContract.CommonDataKinds.Website.URL};
			
			Cursor urlCur = ctx.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					projection, 
					urlWhere, 
					urlWhereParams, 
					null);
			
			if (urlCur != null)
			{
				if (urlCur.moveToFirst())
					m_sURL = urlCur.getString(0);
				
				urlCur.close();
			}
			
			bRet = true;
		}
		catch(Exception e)
		{
			theApp.m_log.LogString("Contact::GetNote: " + e.getMessage());
		}
		
		return bRet;
	}
	
	/**
	 * Reads company and title from the first Organization row. Either one can come back null, and
	 * CheckNull later turns it into "".
	 */
	private boolean GetOrganisation(Context ctx)
	{
		boolean bRet = false;
		
		try
		{
			String orgWhere = Data.CONTACT_ID + " = ? AND " + 
							  Data.MIMETYPE + " = ?";
			String[] orgWhereParams = new String[]{
					m_sID, 
					ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
			
			String[] projection = new String[]
					{
					ContactsContract.CommonDataKinds.Organization.COMPANY,
					ContactsContract.CommonDataKinds.Organization.TITLE,
					};
			
			Cursor orgCur = ctx.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					projection, 
					orgWhere, 
					orgWhereParams, 
					null);
			
			if (orgCur != null)
			{
				if (orgCur.moveToFirst())
				{
					m_sCompany = orgCur.getString(0);
					m_sTitle = orgCur.getString(1);
				}
				
				orgCur.close();
			}

			bRet = true;
		}
		catch(Exception e)
		{
			theApp.m_log.LogString("Contact::GetOrganisation: " + e.getMessage());
		}
		
		return bRet;
	}

	/**
	 * Reads the handle from the first IM row, whatever its protocol.
	 */
	private boolean GetIM(Context ctx)
	{
		boolean bRet = false;
		
		try
		{
			String imWhere = Data.CONTACT_ID + " = ? AND " + 
							 Data.MIMETYPE + " = ?";
			String[] imWhereParams = new String[]{
					m_sID, 
					ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};
			
			String[] projection = new String[]{ContactsContract.CommonDataKinds.Im.DATA};
			
			Cursor imCur = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, imWhere, imWhereParams, null);
			
			if (imCur != null)
			{
				if (imCur.moveToFirst())
					m_sIM = imCur.getString(0);
				
				imCur.close();
			}
			
			bRet = true;
		}
		catch(Exception e)
		{
			theApp.m_log.LogString("Contact::GetIM: " + e.getMessage());
		}
		
		return bRet;
	}
	
	/**
	 * Turns the internal 14-character form into yyyy-MM-dd by taking characters 0-3, 4-5 and 6-7,
	 * e.g. "19620527000000" becomes "1962-05-27". Any other non-empty length is logged and gives
	 * "", and "" gives "" without logging. The digits are not checked.
	 */
	private String InternalToDate(String s)
	{
		String sWrk = "";
		
		if(s.length() == 14)
		{
			try
			{
				sWrk = s.substring(0, 4);
				sWrk += "-";
				sWrk += s.substring(4, 6);
				sWrk += "-";
				sWrk += s.substring(6, 8);
			}
			catch(Exception e)
			{
				sWrk = "";
				theApp.m_log.LogString("Contact::InternalToDate: " + e.getMessage());
			}
		}
		else if(s.length() != 0)
		{
			theApp.m_log.LogString("Contact::InternalToDate: inval format" + s);
		}
		
		return sWrk;
	}
	
	/**
	 * Reverse of InternalToDate. A 10-character "1962-05-27" becomes "19620527000000": the
	 * characters at positions 4 and 7 are dropped and six zeros are appended. Any other non-empty
	 * length is logged and gives "". A null s throws from length(), which GetEvents catches.
	 */
	private String DateToInternal(String s)
	{
		String sWrk = "";
		
		if(s.length() == 10)
		{
			try
			{
				sWrk = s.substring(0, 4);
				sWrk += s.substring(5, 7);
				sWrk += s.substring(8, 10);
				sWrk += "000000";
			}
			catch(Exception e)
			{
				sWrk = "";
				theApp.m_log.LogString("Contact::DateToInternal: " + e.getMessage());
			}
		}
		else if(s.length() != 0)
		{
			theApp.m_log.LogString("Contact::DateToInternal: inval format"  + s);
		}
		
		return sWrk;
	}
	
	/**
	 * Scans every Event row of the contact. A later birthday or anniversary row overwrites an
	 * earlier one, and rows of other event types are ignored. START_DATE goes through
	 * DateToInternal, so only 10-character dates survive.
	 */
	private boolean GetEvents(Context ctx)
	{
		boolean bRet = false;
		
		try
		{
			String evWhere = Data.CONTACT_ID + " = ? AND " + 
					 		 Data.MIMETYPE + " = ?";
			String[] evWhereParams = new String[]{
					m_sID, 
					ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
			
			String[] projection = new String[]{
					Event.TYPE,
					Event.START_DATE};
			
			Cursor evCur = ctx.getContentResolver().query(Data.CONTENT_URI, projection, evWhere, evWhereParams, null);
			
			if (evCur != null)
			{
				while (evCur.moveToNext()) {
					int type = evCur.getInt(0); 
					if (type == Event.TYPE_BIRTHDAY) 
					{           
						String str = evCur.getString(1);
						m_sBirthDay = DateToInternal(str);
					}
					
					if (type == Event.TYPE_ANNIVERSARY) 
					{           
						String str = evCur.getString(1);
						m_sAnniversary = DateToInternal(str);
					}
				}
				
				evCur.close();
			}
			
			bRet = true;
		}
		catch(Exception e)
		{
			theApp.m_log.LogString("Contact::GetEvents: " + e.getMessage());
		}
		
		return bRet;
	}
	
	/**
	 * Reads every postal address row and stores its parts in the home, work or other fields
	 * according to its type. Rows of other types, such as custom, are skipped, and a second row of
	 * the same type overwrites the first.
	 */
	private boolean GetAddress(Context ctx)
	{
		boolean bRet = false;
		
		try
		{
			String[] projection = new String[]{
					ContactsContract.CommonDataKinds.StructuredPostal.STREET,
					ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
					ContactsContract.CommonDataKinds.StructuredPostal.CITY,
					ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
					ContactsContract.CommonDataKinds.StructuredPostal.REGION,
					ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY};
			
			String addrWhere = Data.CONTACT_ID + " = ? AND " + 
					   		   Data.MIMETYPE + " = ?";
			String[] addrWhereParams = new String[]{
					m_sID, 
					ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
			
			Cursor addrCur = ctx.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					projection, 
					addrWhere, 
					addrWhereParams, 
					null);
			
			if (addrCur != null)
			{
				while (addrCur.moveToNext()) {
					// Projection indexes are 0 street, 1 type, 2 city, 3 postcode, 4 region and 5
					// country. Each part goes through the same three-way switch on nType.
					String sValue = addrCur.getString(3);
					int nType = addrCur.getInt(1);

					switch(nType)
					{
						case CommonDataKinds.StructuredPostal.TYPE_HOME:
							m_sHomeZIP = sValue;
							break;
						case CommonDataKinds.StructuredPostal.TYPE_WORK:
							m_sWorkZIP = sValue;
							break;
						case CommonDataKinds.StructuredPostal.TYPE_OTHER:
							m_sOtherZIP = sValue;
							break;						
					}

					sValue = addrCur.getString(0);
					switch(nType)
					{
						case CommonDataKinds.StructuredPostal.TYPE_HOME:
							m_sHomeStreet = sValue;
							break;
						case CommonDataKinds.StructuredPostal.TYPE_WORK:
							m_sWorkStreet = sValue;
							break;
						case CommonDataKinds.StructuredPostal.TYPE_OTHER:
							m_sOtherStreet = sValue;
							break;						
					}

					sValue = addrCur.getString(2);
					switch(nType)
					{
						case CommonDataKinds.StructuredPostal.TYPE_HOME:
							m_sHomeCity = sValue;
							break;
						case CommonDataKinds.StructuredPostal.TYPE_WORK:
							m_sWorkCity = sValue;
							break;
						case CommonDataKinds.StructuredPostal.TYPE_OTHER:
							m_sOtherCity = sValue;
							break;						
					}

					sValue = addrCur.getString(4);
					switch(nType)
					{
						case CommonDataKinds.StructuredPostal.TYPE_HOME:
							m_sHomeState = sValue;
							break;
						case CommonDataKinds.StructuredPostal.TYPE_WORK:
							m_sWorkState = sValue;
							break;
						case CommonDataKinds.StructuredPostal.TYPE_OTHER:
							m_sOtherState = sValue;
							break;						
					}
					
					sValue = addrCur.getString(5);
					switch(nType)
					{
						case CommonDataKinds.StructuredPostal.TYPE_HOME:
							m_sHomeCountry = sValue;
							break;
						case CommonDataKinds.StructuredPostal.TYPE_WORK:
							m_sWorkCountry = sValue;
							break;
						case CommonDataKinds.StructuredPostal.TYPE_OTHER:
							m_sOtherCountry = sValue;
							break;						
					}
			   }
			   		
				addrCur.close();
			} 
			
			bRet = true;
		}
		catch(Exception e)
		{
			theApp.m_log.LogString("Contact::GetAddress: " + e.getMessage());
		}
		
		return bRet;
	}	

	/**
	 * Maps email rows onto m_sMail1..3. For Google accounts the slot follows the type: work goes
	 * to slot 1, home to slot 2 and other to slot 3, and rows of any other type are dropped. For
	 * every other account the first three rows fill slots 1, 2 and 3 in query order, whatever
	 * their type.
	 */
	private boolean GetEmail(Context ctx)
	{
		boolean bRet = false;
		
		try
		{
			int nCnt = 0;
	        String email;
	        
	        Cursor emailCur = ctx.getContentResolver().query(
	        		ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
	        		null,
	        		ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
	        		new String[]{m_sID}, null);
	        
	        if (emailCur != null)
	        {
		        while (emailCur.moveToNext()) 
		        {
		            email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		            emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
		            int nType = emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
		            
		            // The Google branch must match the fixed types that AddMail and the Google
		            // branch of UpdateMail write. Otherwise a round trip would move addresses
		            // between slots.
		            if(IsGoogle(m_sType)) {
			            switch(nType)
			            {
			            	case CommonDataKinds.Email.TYPE_HOME:
			            		m_sMail2 = email;
			            		break;
			            	case CommonDataKinds.Email.TYPE_WORK:
			            		m_sMail1 = email;
			            		break;
			            	case CommonDataKinds.Email.TYPE_OTHER:
			            		m_sMail3 = email;
			            		break;
			            }
		            } else {
		            
			            // nCnt counts every row, including rows with null data. So a null first
			            // row leaves m_sMail1 empty and the next address lands in m_sMail2. Rows
			            // after the third are read but stored nowhere.
			            if(email != null)
			            {
			            	if(nCnt == 0)
			            		m_sMail1 = email;
			            	if(nCnt == 1)
			            		m_sMail2 = email;
			            	if(nCnt == 2)
			            		m_sMail3 = email;
			            }
		            	
		            	++nCnt;
		            }
		        }
		        
		        emailCur.close();
	        }
	        
	        bRet = true;
		}
		catch(Exception e)
		{
			theApp.m_log.LogString("Contact::GetEmail: " + e.getMessage());
		}
		
		return bRet;
	}

	/**
	 * Mobile numbers always go into m_sPhoneArray. Other kinds go in only when m_bGetAllNumbers is
	 * set, and they also land in their own field, where the last number of a kind wins; fax,
	 * MMS, radio, pager and assistant numbers as well. Other types end up only in the array. With
	 * bIncludeType a one-letter tag is appended before storing: A car, C company, H home, M
	 * mobile, W work, O other and the rest. For example, "123" of type home becomes "123[H]".
	 */
	private boolean GetPhones(Context ctx, boolean bIncludeType)
	{
		boolean bRet = false;
		
		try
		{
			// HAS_PHONE_NUMBER is read from the current row of m_cursor, so this must run while
			// GetNext has the cursor on this contact. Both "true" and "1" count as having a
			// number.
			String hasPhone = m_cursor.getString(m_cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
			if (Boolean.parseBoolean(hasPhone) || hasPhone.compareTo("1") == 0) 
			{
				// A null cursor from this query would throw in moveToNext. The catch then logs it
				// and returns false.
				Cursor phones = ctx.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
						null, 
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + m_sID, 
						null, 
						null);
				
				String phoneNumber;
				int nType;
				
				while (phones.moveToNext()) 
				{
					phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
					nType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					switch(nType)
					{
						case CommonDataKinds.Phone.TYPE_CAR:
							if(bIncludeType)
								phoneNumber += "[A]";
							// With m_bGetAllNumbers the tagged number goes into the array and also
							// into m_sPhoneCar. That double entry is why GetMobile skips array
							// entries that equal a single-number field.
							if(theApp.m_settings.m_bGetAllNumbers)
								m_sPhoneArray.add(phoneNumber);
							m_sPhoneCar = phoneNumber;
							break;
						case CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
							if(bIncludeType)
								phoneNumber += "[C]";
							if(theApp.m_settings.m_bGetAllNumbers)
								m_sPhoneArray.add(phoneNumber);
							m_sPhoneCompany = phoneNumber;
							break;
						case CommonDataKinds.Phone.TYPE_HOME:
							if(bIncludeType)
								phoneNumber += "[H]";
							if(theApp.m_settings.m_bGetAllNumbers)
								m_sPhoneArray.add(phoneNumber);
							m_sPhoneHome = phoneNumber;
							break;
						case CommonDataKinds.Phone.TYPE_MOBILE:
							if(bIncludeType)
								phoneNumber += "[M]";
							// Mobile numbers go into the array whatever m_bGetAllNumbers says, and
							// no single-number field holds them. Several mobile rows give several
							// entries, in query order.
							m_sPhoneArray.add(phoneNumber);
							break;
						case CommonDataKinds.Phone.TYPE_OTHER:
							if(bIncludeType)
								phoneNumber += "[O]";
							if(theApp.m_settings.m_bGetAllNumbers)
								m_sPhoneArray.add(phoneNumber);
							m_sPhoneOther = phoneNumber;
							break;
						case CommonDataKinds.Phone.TYPE_WORK:
							if(bIncludeType)
								phoneNumber += "[W]";
							if(theApp.m_settings.m_bGetAllNumbers)
								m_sPhoneArray.add(phoneNumber);
							m_sPhoneWork = phoneNumber;
							break;
						// Fax, MMS, radio, pager, assistant and every unlisted type share the [O]
						// tag. With bIncludeType a home fax "555" is therefore stored as "555[O]",
						// in m_sFaxHome as well as in the array.
						default:
							if(bIncludeType)
								phoneNumber += "[O]";
							if(theApp.m_settings.m_bGetAllNumbers)
								m_sPhoneArray.add(phoneNumber);
							switch(nType)
							{
								case CommonDataKinds.Phone.TYPE_FAX_HOME:
									m_sFaxHome = phoneNumber;
									break;
								case CommonDataKinds.Phone.TYPE_FAX_WORK:
									m_sFaxWork = phoneNumber;
									break;
								case CommonDataKinds.Phone.TYPE_MMS:
									m_sPhoneMMS = phoneNumber;
									break;
								case CommonDataKinds.Phone.TYPE_RADIO:
									m_sPhoneRadio = phoneNumber;
									break;
								case CommonDataKinds.Phone.TYPE_PAGER:
									m_sPhonePager = phoneNumber;
									break;
								case CommonDataKinds.Phone.TYPE_ASSISTANT:
									m_sPhoneAssistant = phoneNumber;
									break;
								default:
									// Types that have no field of their own, such as callback, are
									// only logged here. With m_bGetAllNumbers they still reach the
									// array above.
									theApp.m_log.LogString("Contact::GetPhones: annan typ.");
							}
					}
				}
				
				phones.close();   
			}		
			
			bRet = true;
		}
		catch(Exception e)
		{
			theApp.m_log.LogString("Contact::GetPhones: " + e.getMessage());
		}
		
		return bRet;
	}
	
	/**
	 * True only for the exact account type "com.google", compared case-sensitively. Null gives
	 * false.
	 */
	private boolean IsGoogle(String sAccountType)
	{
		return (sAccountType != null && sAccountType.compareTo("com.google") == 0);
	}
	
	/*************************************************************************************
	 * Hämtar typen, används till att urskilja google
	 *************************************************************************************/
	private boolean GetType(Context ctx)
	{
		// Copies ACCOUNT_TYPE of the contact's first raw contact into m_sType. It returns false
		// when no raw contact is found. A local contact has no account type, so m_sType ends as
		// null and CheckNull later makes it "".
		boolean bRet = false;
		
		try
		{
			String[] projection =	new String[] {ContactsContract.RawContacts.ACCOUNT_TYPE};
		    Cursor c = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
		         projection,
		         ContactsContract.RawContacts.CONTACT_ID + "=?",
		         new String[]{m_sID},
		         null);

		    if(c != null)
		    {
		    	if(c.moveToFirst())
		    	{
		    		m_sType = c.getString(0);
		            bRet = true;
		    	}
		    	c.close();
		    }	    
		    
		}
		catch(Exception e)
		{
			theApp.m_log.LogString("Contact::GetType: " + e.getMessage());
		}
		
		return bRet;
	}
	
	/*************************************************************************************
	 * Tanka ut nästa kontakt
	 *************************************************************************************/
	public boolean GetNext(Context ctx, boolean bIncludeType)
	{
		boolean bRet = false;

		// Clearing first means that a false return, including the end of the walk, leaves every
		// field empty rather than still holding the previous contact.
		Reset();
    	
		try
		{
	        // When the cursor is exhausted it is closed and bRet stays false, which is how callers
	        // learn that the walk has ended.
	        if(m_cursor.moveToNext())
	        {
	        	m_sID = m_cursor.getString(m_cursor.getColumnIndex(ContactsContract.Contacts._ID));
	        	m_sDisplayName = m_cursor.getString(m_cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	        	
	        	// An empty id is only logged. The reads below still run with it and will find
	        	// nothing.
	        	if(m_sID == null || m_sID.length() == 0)
					theApp.m_log.LogString("Contact::GetNext: ID är NULL eller tomt");
			
	        	if (m_sDisplayName == null)
	        		theApp.m_log.LogString("Contact::GetNext: == NULL!");
	        	else
	        		theApp.m_log.LogString("Contact::GetNext: " + m_sDisplayName);
	        	
	        	// Only the presence of a PHOTO_ID matters here. The image bytes are fetched
	        	// separately through getImage.
	        	String contactImage = m_cursor.getString(m_cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
	        	if(contactImage != null && contactImage.length() > 0)
	        		m_sImage = m_sID;
	        	
				bRet = true;				
				
				// GetType runs before GetEmail because GetEmail picks its slot mapping from
				// m_sType. GetPhones must run while m_cursor is still on this row.
				GetType(ctx);
		        GetPhones(ctx, bIncludeType);
				// Address, groups, organisation, mail, note, IM, website, dates and names are
				// loaded for every contact, since Update writes all of them back. The result then
				// follows GetNames.
				GetAddress(ctx);
		        GetGroups(ctx);
		        GetOrganisation(ctx);
		        GetEmail(ctx);
		        GetNote(ctx);
		        GetIM(ctx);
		        GetURL(ctx);
		        GetEvents(ctx);
		     
		        bRet = GetNames(ctx);

		        // When the provider has no display name, one is built from the structured name:
		        // first and last joined by a space, e.g. "Anna" and "Berg" give "Anna Berg". With
		        // only a last name the result is "Berg", without a leading space.
		        if(m_sDisplayName == null || m_sDisplayName.length() == 0)
		        {
		        	if(m_sFirstName != null)
		        	{
		        		m_sDisplayName = m_sFirstName;
		        		if(m_sFirstName.length() > 0)
		        			m_sDisplayName += " ";
		        	}
		        	else
		        		m_sDisplayName = "";
		        			
		    		if(m_sLastName != null)
		    			m_sDisplayName += m_sLastName;
		        }
		        
		        // If there is still no name, for example when the contact has neither a display
		        // name nor any names, "Unknown" is used.
		        if(m_sDisplayName.length() == 0)
		        	m_sDisplayName = "Unknown";

	        }
	        else
	        {
	        	m_cursor.close();
	        }
			
		} catch (Exception e) {
			theApp.m_log.LogString("Contact::GetNext: " + e.getMessage());
		}
		
		// Runs on every path, including the end of the walk and exceptions, so every string field
		// is non-null on return.
		CheckNull();
		
		return bRet;
	}

	/*************************************************************************************
	 * Ta ut bilden för en kontakt
	 *************************************************************************************/
    public static byte[] getImage(ContentResolver cr, int lID) 
    {
    	// Returns the contact photo bytes, or null when there is no photo, the stream reports
    	// nothing available or reading fails. lID is the contact id, as stored in m_sImage. The
    	// buffer is sized by available() and read in full.
    	Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, lID);
    	
        // The stream is null when the contact has no photo, and that null is returned as the
        // result.
        InputStream image = ContactsContract.Contacts.openContactPhotoInputStream(cr, photoUri);
        if (image == null) 
        {
            return null;
        }
        
        int nLen;
        byte[] buffer = null;
		try {
			nLen = image.available();
			if(nLen > 0)
			{
				buffer = new byte[nLen]; 
				new DataInputStream(image).readFully(buffer, 0, nLen);
			}
		} catch (IOException e) {
			buffer = null;
			theApp.m_log.LogString("Contact::GetImage: " + e.getMessage());
		}
		// The stream is closed in a try block of its own, so it is released even after a read
		// failure. An error while closing is ignored.
		try {
			image.close();
		} catch (IOException e) {
		}
        
        return buffer; 
    }

    /*************************************************************************************
     * Lagrar en bild till en kontakt
     *************************************************************************************/
    private static boolean setPhoto(Context context, String sID, byte[] photo) 
    {
    	// Stores photo as the super-primary Photo row of the first raw contact of sID. It updates
    	// that raw contact's existing Photo row if there is one, and inserts a new row otherwise.
    	// It returns false only when no raw id is found, and lets provider exceptions reach
    	// setImage.
    	boolean bRet = false;
    	ContentValues values = new ContentValues();
    	int photoRow = -1;
    	String sRawID = FindRawID(context, sID);
    	
    	if(sRawID != null && sRawID != "")
    	{
	    	// Selects that raw contact's Photo row. Only the _ID of the first matching row is
	    	// used.
	    	String where = ContactsContract.Data.RAW_CONTACT_ID + 
	    				" ==? AND " + ContactsContract.Data.MIMETYPE +
	    				"=='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
	    	String[] params = new String[] {
	    		sRawID
	    		};
	    	Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, params, null);
	    	int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
	    	if (cursor.moveToFirst()) 
	    		photoRow = cursor.getInt(idIdx);
	    	cursor.close();
	    	
			values.put(ContactsContract.Data.RAW_CONTACT_ID, sRawID);
	    	// IS_SUPER_PRIMARY = 1 marks this photo as the primary one across the whole aggregate
	    	// contact.
	    	values.put(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1);
	    	values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
	    	values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

	    	
	    	// photoRow stays -1 when no Photo row exists, and that chooses the insert branch.
	    	if(photoRow >= 0) 
	    	{
	    		context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID
	                    + " = " + photoRow, null);
	    	} 
	    	else 
	    	{
	    		context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	    	}
	    	
	    	bRet = true;
    	}
    	
    	return bRet;
    }
	
    /*************************************************************************************
     * Publik metod för att lagra en bild. Delegerar bara till internmetoden.
     *************************************************************************************/
	public static boolean setImage(Context context, String sID, byte[] imgBuf)
	{
		boolean bRet = false;
		
		try {
			// setPhoto can throw, for example from a provider call. Catching here turns any such
			// failure into a logged false for the caller.
			bRet = setPhoto(context, sID, imgBuf);
		} catch (Exception e) {
			theApp.m_log.LogString("Contact::GetImage: " + e.getMessage());
		}
		
		return bRet;
	}
	
    /**
     * Queues one Email insert for each non-empty slot, with fixed types: slot 1 work, slot 2 home,
     * slot 3 other. These are the same slots GetEmail fills for Google contacts. Back reference 0
     * points at the raw contact insert that Add queues first.
     */
    private void AddMail()
    {
		if(m_sMail1.length() > 0)
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, 	m_sMail1)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE,	ContactsContract.CommonDataKinds.Email.TYPE_WORK) 
					.build());			
		}

		if(m_sMail2.length() > 0)
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
					.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0) 
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA,	m_sMail2) 
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE,	ContactsContract.CommonDataKinds.Email.TYPE_HOME)
					.build());
		}

		if(m_sMail3.length() > 0)
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
					.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0) 
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA,	m_sMail3) 
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE,	ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
					.build());
		}
    }

    /**
     * With neither a first nor a last name, only the display name is written. Otherwise the given
     * and family names are written and the display name field is not sent. Exactly one
     * StructuredName row is queued either way.
     */
    private void AddNames()
    {
		if(m_sFirstName.length() == 0  &&  m_sLastName.length() == 0)
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0) 
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, m_sDisplayName) 
					.build());
		}
		else
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)  
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)  
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)  
					.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, m_sFirstName)  
					.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, m_sLastName) 
					.build());
		}
    }

    /**
     * One Organization row is queued when either company or title is set. The empty one of the two
     * is written as "".
     */
    private void AddOrganisation()
    {
		if(m_sCompany.length() > 0  ||  m_sTitle.length() > 0) 
		{
	        m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
	        .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0) 
	        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
	        .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, m_sCompany) 
	        .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, m_sTitle) 
	        .build());
		}
    }

    /**
     * One Note row, queued only when the note is non-empty.
     */
    private void AddNote()
    {
		if(m_sNote.length() > 0) 
		{
	        m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	        .withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, 0) 
	        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
	        .withValue(ContactsContract.CommonDataKinds.Note.NOTE, m_sNote)                 
	        .build());
		}
    }
    
    /**
     * Written with TYPE_HOMEPAGE, whatever type the URL had when it was read.
     */
    private void AddURL()
    {
		if(m_sURL.length() > 0) 
		{
	        m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
	        .withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0)
	        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
	        .withValue(ContactsContract.CommonDataKinds.Website.URL, m_sURL) 
	        .withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE)
	        .build());
		}
    }

    /**
     * Written with protocol MSN, whatever protocol the handle was read with.
     */
    private void AddIM()
    {
		if(m_sIM.length() > 0) 
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
					.withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID,	0) 
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
	                .withValue(ContactsContract.CommonDataKinds.Im.DATA, m_sIM) 
	                .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN) 
	                .build());			
		}
    }
    
    /**
     * Dates go through InternalToDate, so "19620527000000" is stored as "1962-05-27", and a value
     * of the wrong length is logged and stored as "". The raw contact key constant comes from
     * Website, but every data kind resolves it to the same raw_contact_id column.
     */
    private void AddEvents()
    {
		if(m_sBirthDay.length() > 0) 
		{
	        m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
	        .withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0) 
	        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Event.DATA, InternalToDate(m_sBirthDay)) 
            .withValue(ContactsContract.CommonDataKinds.Event.TYPE, Event.TYPE_BIRTHDAY) 
	        .build());
		}
		
		if(m_sAnniversary.length() > 0) 
		{	
	        m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
	        .withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0)
	        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
	        .withValue(ContactsContract.CommonDataKinds.Event.DATA, InternalToDate(m_sAnniversary)) 
	        .withValue(ContactsContract.CommonDataKinds.Event.TYPE, Event.TYPE_ANNIVERSARY) 
	        .build());
		}		
    }
	
    /**
     * The number stored as mobile: m_sPhoneArray's first entry, or "" when it is empty. With
     * m_bGetAllNumbers the array also holds the numbers that have a field of their own, so then it
     * is the first entry that is none of those.
     */
    private String GetMobile()
    {
    	// Example with m_bGetAllNumbers set: an array ["111", "222"] with m_sPhoneHome "111" gives
    	// "222". With the setting off it gives "111" straight away, because the first entry is
    	// returned without any check.
    	for(String sPhone : m_sPhoneArray)
    		if(!theApp.m_settings.m_bGetAllNumbers || !Arrays.asList(m_sPhoneHome, m_sPhoneWork, m_sPhoneCar, m_sPhoneOther,
    				m_sPhoneCompany, m_sFaxHome, m_sFaxWork, m_sPhoneMMS, m_sPhoneRadio, m_sPhonePager, m_sPhoneAssistant).contains(sPhone))
    			return sPhone;
    	return "";
    }

    /**
     * Only the entry GetMobile picks from m_sPhoneArray is written, as mobile. Each non-empty
     * single field adds one row of its own type.
     */
    private void AddPhones()
    {
		String sMobile = GetMobile();
		if (sMobile.length() > 0) 
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(	ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,	sMobile)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
							         ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
		}
		
		// Each single-number field below adds one row of its own type. Numbers read with
		// bIncludeType keep their tag in the stored text, e.g. "123[H]".
		if (m_sPhoneHome.length() > 0) 
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(	ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneHome)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
							         ContactsContract.CommonDataKinds.Phone.TYPE_HOME).build());
		}

		if(m_sPhoneWork.length() > 0) 
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(	ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneWork)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
							         ContactsContract.CommonDataKinds.Phone.TYPE_WORK).build());			
		}

		if(m_sPhoneCar.length() > 0) 
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(	ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneCar)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
							         ContactsContract.CommonDataKinds.Phone.TYPE_CAR).build());			
		}

		if(m_sPhonePager.length() > 0) 
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(	ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,	m_sPhonePager)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
							         ContactsContract.CommonDataKinds.Phone.TYPE_PAGER).build());			
		}

		if(m_sPhoneCompany.length() > 0) 
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(	ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneCompany)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
							         ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN).build());			
		}
		
		if(m_sPhoneMMS.length() > 0) 
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(	ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneMMS)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
							         ContactsContract.CommonDataKinds.Phone.TYPE_MMS).build());			
		}

		if(m_sPhoneAssistant.length() > 0) 
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(	ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneAssistant)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
							         ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT).build());			
		}

		if(m_sFaxHome.length() > 0) 
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(	ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sFaxHome)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
							         ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME).build());			
		}

		if(m_sFaxWork.length() > 0) 
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(	ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sFaxWork)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
							         ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK).build());			
		}

    }
    
    /**
     * Queues one StructuredPostal row for each address kind that has any non-empty part. The empty
     * parts are written as "".
     */
    private void AddAddress()
    {
		if(m_sHomeStreet.length() > 0  ||  m_sHomeCountry.length() > 0  ||  m_sHomeCity.length() > 0  ||  m_sHomeZIP.length() > 0  ||  m_sHomeState.length() > 0)
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0) 
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, m_sHomeStreet) 
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, m_sHomeCountry) 
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, m_sHomeCity) 
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, m_sHomeZIP)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, m_sHomeState) 
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) 
					.build());		
		}

		if(m_sWorkStreet.length() > 0  ||  m_sWorkCountry.length() > 0  ||  m_sWorkCity.length() > 0  ||  m_sWorkZIP.length() > 0  ||  m_sWorkState.length() > 0)
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0) 
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, m_sWorkStreet) 
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, m_sWorkCountry) 
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, m_sWorkCity) 
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, m_sWorkZIP)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, m_sWorkState) 
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) 
					.build());			
		}

		if(m_sOtherStreet.length() > 0  ||  m_sOtherCountry.length() > 0  ||  m_sOtherCity.length() > 0  ||  m_sOtherZIP.length() > 0  ||  m_sOtherState.length() > 0)
		{
			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0) 
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, m_sOtherStreet) 
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, m_sOtherCountry) 
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, m_sOtherCity) 
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, m_sOtherZIP)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, m_sOtherState) 
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER) 
					.build());			
		}
    }
 
    /**
     * Adds raw contact sRawID to the first visible group of the given account by inserting a
     * GroupMembership Data row. GetFirst's IN_VISIBLE_GROUP filter checks exactly this kind of
     * membership. Returns false when the account has no visible group or the insert throws.
     */
    private boolean AddToVisibleGroup(Context ctx, String sRawID, String sAccType, String sAccName)
    {
    	boolean bRet = false;
		
		Uri uri = ContactsContract.Groups.CONTENT_URI; 
		
        String[] projection = new String[] {
                ContactsContract.Groups._ID, 
                ContactsContract.Groups.TITLE}; 

        String selection = ContactsContract.Groups.GROUP_VISIBLE + " = 1 AND " + 
        				   ContactsContract.Groups.ACCOUNT_NAME + "=? AND " +
        				   ContactsContract.Groups.ACCOUNT_TYPE + " = ?";
        String[] selectionArgs = new String[] { sAccName, sAccType };

		Cursor cursor = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, null); 
		
		if(cursor != null)
		{
			try {
				if(cursor.moveToFirst()) 
				{
					ContentValues data = new ContentValues();
					data.put(ContactsContract.Data.RAW_CONTACT_ID, sRawID);
					data.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
					// Only the first matching group is used, even when the account has several
					// visible groups.
					data.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, cursor.getLong(0));
					ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);	
		            bRet = true;
				}		    	
				
			} catch (Exception e) {
				m_sError = e.getMessage();
				theApp.m_log.LogString("Contact::AddToVisibleGroup: " + e.getMessage());
			}
			cursor.close();
		}

		return bRet;
    }

    /*************************************************************************************
     * Lagrar en kontakt. Returnerar ID, "" = fel
     *************************************************************************************/
    public String Add(Context ctx) 
	{					
        String sAccName = null;

        m_ops = new ArrayList<ContentProviderOperation>();
		
		// Leta upp kontonamnet för den angivna kontotypen, utan typ blir kontakten lokal
		if(m_sType != null  &&  m_sType.length() != 0)
		{
			sAccName = null;
	        AccountManager accountManager = AccountManager.get(ctx);
	        Account[] accounts = accountManager.getAccounts();
	        // If several accounts on the device share the type, the last one in getAccounts order
	        // wins, because the loop never stops early.
	        for(Account acc : accounts)
	        {
	        	if(m_sType.compareTo(acc.type) == 0)
	        		sAccName = acc.name;        		
	        }
	        
	        // A type with no matching account stops the method before any operation is applied, so
	        // nothing is written.
	        if(sAccName == null)
	        {
	        	m_sError = "Could not find account name";
	        	return "";
	        }
		}
		else
		{
			sAccName = null;
			// A null account type and name make the new raw contact a local one, kept on the
			// device only.
			m_sType = null;
		}
		
		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, m_sType)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, sAccName)
				.withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
							ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
				.build());
		
		// Each Add method appends inserts that refer back to result 0, so the raw contact insert
		// must stay first in m_ops.
		AddPhones();
		AddNames();
		AddMail();
		AddAddress();
		AddOrganisation();
		AddNote();
		AddIM();
		AddURL();
		AddEvents();
		
		// Stays null unless the new raw contact row is read back after the batch.
		String sRawID = null;

		try {
			// results[0] belongs to the raw contact insert, so its uri points at the new raw
			// contact row. Reading that row gives the aggregate CONTACT_ID and the raw _ID. If the
			// batch throws, m_sError holds the message and "" is returned.
			m_sID = "";
			ContentProviderResult[] results = ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, m_ops);
			int ix = 0;
			if(results.length > ix)
			{
				Uri uri = results[ix].uri;
				Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
				if(c.moveToFirst())
				{
					m_sID = c.getString(c.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					sRawID = c.getString(c.getColumnIndex(ContactsContract.Data._ID));
				}				
				c.close();
			}		
		} catch (Exception e) {
			m_sError = e.getMessage();
			theApp.m_log.LogString("Contact::Add: " + e.getMessage());
		}		
		
		// Group membership is added only for contacts that belong to an account. It is a separate
		// insert made after the batch, outside it, so a failure there does not undo the contact.
		if(sAccName != null)
			AddToVisibleGroup(ctx, sRawID, m_sType, sAccName);		
		
		return m_sID;
	}
	
    /*************************************************************************************
     * Tar bort en kontakt. Returnerar true om OK.
     *************************************************************************************/
    public boolean Delete(Context ctx, String sID) 
	{
    	// Deletes the first raw contact of sID in a one-operation batch and returns true when the
    	// batch ran. Any other raw contacts of the same aggregate stay in place. When no raw id is
    	// found, FindRawID has already set m_sError and false is returned.
    	boolean bRet = false;
    	
    	String sRawID = FindRawID(ctx, sID);
    	if(sRawID != null  &&  sRawID.length() != 0)
    	{
    		m_ops = new ArrayList<ContentProviderOperation>();        
    		String[] args = new String[] { sRawID }; 
    		m_ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
    				.withSelection(ContactsContract.RawContacts._ID + "=?", args )
    				.build());
    		 
    		try
    		{
    			@SuppressWarnings("unused")
				ContentProviderResult[] results = ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, m_ops);
    			bRet = true;
    		} catch (Exception e) {
    			m_sError = e.getMessage();
				theApp.m_log.LogString("Contact::Delete: " + e.getMessage());
    		}
    	}

    	return bRet;
	}

    /**
     * True when the contact already has a phone row of type nTestType. UpdatePhone uses it to
     * choose between an update and an insert. The loop stops at the first match, and a query
     * failure counts as not found.
     */
    private boolean TestPhone(Context ctx, int nTestType)
    {
    	boolean bRet = false;
    	
    	try
    	{
        	String phoneWhere =  ContactsContract.Data.CONTACT_ID + " = ? AND " + 
				   		   		ContactsContract.Data.MIMETYPE + " = ?";
        	String[] phoneWhereParams = new String[]{
        				m_sID, 
        				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
        	
        	Cursor phoneCur = ctx.getContentResolver().query(
        			ContactsContract.Data.CONTENT_URI, 
        			null, 
        			phoneWhere, 
        			phoneWhereParams, 
        			null);

        	if (phoneCur != null)
        	{
        		while (!bRet && phoneCur.moveToNext())
        		{
        			int nType = phoneCur.getInt(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
        			if(nTestType == nType)
        				bRet = true;
        		}
        		
        		phoneCur.close();
        	}
    	}
    	catch(Exception e)
    	{
    		theApp.m_log.LogString("Contact::TestAddress: " + e.getMessage());
    	}
    	
    	return bRet;
    }
    
    /**
     * Rewrites the phone rows type by type in one batch. For each type, a non-empty field updates
     * the existing rows of that type or inserts a row on m_sRawID, and an empty field deletes
     * every row of that type. For example, m_sPhoneWork "" removes all work numbers of the
     * contact.
     */
    private boolean UpdatePhone(Context ctx)
    {
	    boolean bRet;
	    
    	// Selecting by CONTACT_ID and TYPE matches every row of that type in all raw contacts of
    	// the aggregate. An update therefore writes the same number into each matching row.
    	String selectPhone =	ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=? AND " + 
								ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" + 
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" + 
								" AND " + ContactsContract.CommonDataKinds.Phone.TYPE + "=?";  
	    
	    // One argument pair per phone type, bound to the two ? placeholders in selectPhone.
	    String[] phoneHome = { m_sID, String.valueOf(CommonDataKinds.Phone.TYPE_HOME)};
	    String[] phoneMobile = {m_sID, String.valueOf(CommonDataKinds.Phone.TYPE_MOBILE)};
	    String[] phoneCompany = {m_sID, String.valueOf(CommonDataKinds.Phone.TYPE_COMPANY_MAIN)};
	    String[] phoneMMS = {m_sID, String.valueOf(CommonDataKinds.Phone.TYPE_MMS)};
	    String[] phonePager = {m_sID, String.valueOf(CommonDataKinds.Phone.TYPE_PAGER)};
	    String[] phoneWork = {m_sID, String.valueOf(CommonDataKinds.Phone.TYPE_WORK)};

	    String[] phoneFaxHome = {m_sID, String.valueOf(CommonDataKinds.Phone.TYPE_FAX_HOME)};
	    String[] phoneFaxWork = {m_sID, String.valueOf(CommonDataKinds.Phone.TYPE_FAX_WORK)};
	    
	    String[] phoneCar = {m_sID, String.valueOf(CommonDataKinds.Phone.TYPE_CAR)};
	    String[] phoneRadio = {m_sID, String.valueOf(CommonDataKinds.Phone.TYPE_RADIO)};
	    String[] phoneAssistant = {m_sID, String.valueOf(CommonDataKinds.Phone.TYPE_ASSISTANT)};
	    
	    m_ops = new ArrayList<ContentProviderOperation>();
	    
	    if(m_sPhoneHome.length() > 0)
	    {
	    	if(TestPhone(ctx, CommonDataKinds.Phone.TYPE_HOME))
	    	{
			    // The TestPhone query runs while the batch is being built, not when it is applied.
			    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
			    		.withSelection(selectPhone, phoneHome)
			    		.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneHome).build());
	    	}
	    	else
	    	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, m_sRawID)
	    				.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneHome)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_HOME).build());
	    	}
	    }
	    else
	    {
	        // A delete that matches no rows affects zero rows and does not make the batch fail.
	        m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
	        	      withSelection(selectPhone, phoneHome).build());	    	
	    }
	    
	    // The mobile slot takes the entry GetMobile picks, and other entries are not written.
	    // When the array was filled by GetPhones with bIncludeType, that entry carries its tag,
	    // e.g. "123[M]".
	    String sMobile = GetMobile();
	    if(sMobile.length() > 0)
	    {
	    	if(TestPhone(ctx, CommonDataKinds.Phone.TYPE_MOBILE))
	    	{
			    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
			    		.withSelection(selectPhone, phoneMobile)
			    		.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, sMobile).build());
	    	}
	    	else
	    	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, m_sRawID)
	    				.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, sMobile)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE).build());
	    	}
	    }
	    else
	    {
	        m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
      	      withSelection(selectPhone, phoneMobile).build());	    	
	    }
	    
	    if(m_sPhoneCompany.length() > 0)
	    {
	    	if(TestPhone(ctx, CommonDataKinds.Phone.TYPE_COMPANY_MAIN))
	    	{
			    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
			    		.withSelection(selectPhone, phoneCompany)
			    		.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneCompany).build());
	    	}
	    	else
	    	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, m_sRawID)
	    				.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneCompany)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_COMPANY_MAIN).build());
	    	}
	    }
	    else
	    {
	        m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
      	      withSelection(selectPhone, phoneCompany).build());	    	
	    }

	    if(m_sPhoneMMS.length() > 0)
	    {
	    	if(TestPhone(ctx, CommonDataKinds.Phone.TYPE_MMS))
	    	{
			    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
			    		.withSelection(selectPhone, phoneMMS)
			    		.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneMMS).build());
	    	}
	    	else
	    	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, m_sRawID)
	    				.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneMMS)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MMS).build());
	    	}
	    }
	    else
	    {
	        m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
      	      withSelection(selectPhone, phoneMMS).build());	    	
	    }

	    if(m_sPhonePager.length() > 0)
	    {
	    	if(TestPhone(ctx, CommonDataKinds.Phone.TYPE_PAGER))
	    	{
			    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
			    		.withSelection(selectPhone, phonePager)
			    		.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhonePager).build());
	    	}
	    	else
	    	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, m_sRawID)
	    				.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhonePager)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_PAGER).build());
	    	}
	    }
	    else
	    {
	        m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
      	      withSelection(selectPhone, phonePager).build());	    	
	    }

	    if(m_sPhoneWork.length() > 0)
	    {
	    	if(TestPhone(ctx, CommonDataKinds.Phone.TYPE_WORK))
	    	{
			    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
			    		.withSelection(selectPhone, phoneWork)
			    		.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneWork).build());
	    	}
	    	else
	    	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, m_sRawID)
	    				.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneWork)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_WORK).build());
	    	}
	    }
	    else
	    {
	        m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
      	      withSelection(selectPhone, phoneWork).build());	    	
	    }

	    if(m_sFaxHome.length() > 0)
	    {
	    	if(TestPhone(ctx, CommonDataKinds.Phone.TYPE_FAX_HOME))
	    	{
			    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
			    		.withSelection(selectPhone, phoneFaxHome)
			    		.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sFaxHome).build());
	    	}
	    	else
	    	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, m_sRawID)
	    				.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sFaxHome)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_FAX_HOME).build());
	    	}
	    }
	    else
	    {
	        m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
      	      withSelection(selectPhone, phoneFaxHome).build());	    	
	    }

	    if(m_sFaxWork.length() > 0)
	    {
	    	if(TestPhone(ctx, CommonDataKinds.Phone.TYPE_FAX_WORK))
	    	{
			    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
			    		.withSelection(selectPhone, phoneFaxWork)
			    		.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sFaxWork).build());
	    	}
	    	else
	    	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, m_sRawID)
	    				.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sFaxWork)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_FAX_WORK).build());
	    	}
	    }
	    else
	    {
	        m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
      	      withSelection(selectPhone, phoneFaxWork).build());	    	
	    }

	    if(m_sPhoneRadio.length() > 0)
	    {
	    	if(TestPhone(ctx, CommonDataKinds.Phone.TYPE_RADIO))
	    	{
			    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
			    		.withSelection(selectPhone, phoneRadio)
			    		.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneRadio).build());
	    	}
	    	else
	    	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, m_sRawID)
	    				.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneRadio)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_RADIO).build());
	    	}
	    }
	    else
	    {
	        m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
      	      withSelection(selectPhone, phoneRadio).build());	    	
	    }

	    if(m_sPhoneCar.length() > 0)
	    {
	    	if(TestPhone(ctx, CommonDataKinds.Phone.TYPE_CAR))
	    	{
			    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
			    		.withSelection(selectPhone, phoneCar)
			    		.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneCar).build());
	    	}
	    	else
	    	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, m_sRawID)
	    				.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneCar)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_CAR).build());
	    	}
	    }
	    else
	    {
	        m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
      	      withSelection(selectPhone, phoneCar).build());	    	
	    }

	    if(m_sPhoneAssistant.length() > 0)
	    {
	    	if(TestPhone(ctx, CommonDataKinds.Phone.TYPE_ASSISTANT))
	    	{
			    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
			    		.withSelection(selectPhone, phoneAssistant)
			    		.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneAssistant).build());
	    	}
	    	else
	    	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, m_sRawID)
	    				.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, m_sPhoneAssistant)
	    				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_ASSISTANT).build());
	    	}
	    }
	    else
	    {
	        m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
      	      withSelection(selectPhone, phoneAssistant).build());	    	
	    }
	    
	    // The whole phone batch is applied at once. An exception sets m_sError and returns false,
	    // and Update then skips all later steps.
	    try
	    {
			@SuppressWarnings("unused")
			ContentProviderResult[] results = ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, m_ops);
			bRet = true;
		} catch (Exception e) {
			bRet = false;
			m_sError = e.getMessage();
			theApp.m_log.LogString("Contact::Update: " + e.getMessage());
		}	    
	    
		return bRet;
    }

    /**
     * Same check as TestPhone, for postal rows. DATA2 is the column behind StructuredPostal.TYPE.
     */
    private boolean TestAddress(Context ctx, int nTestType)
    {
    	boolean bRet = false;
    	
    	try
    	{
        	String addrWhere =  ContactsContract.Data.CONTACT_ID + " = ? AND " + 
				   		   		ContactsContract.Data.MIMETYPE + " = ?";
        	String[] addrWhereParams = new String[]{
        				m_sID, 
        				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
        	
        	Cursor addrCur = ctx.getContentResolver().query(
        			ContactsContract.Data.CONTENT_URI, 
        			null, 
        			addrWhere, 
        			addrWhereParams, 
        			null);

        	if (addrCur != null)
        	{
        		while (!bRet && addrCur.moveToNext())
        		{
        			int nType = addrCur.getInt(addrCur.getColumnIndex(ContactsContract.Data.DATA2));
        			if(nTestType == nType)
        				bRet = true;
        		}
        		
        		addrCur.close();
        	}
    	}
    	catch(Exception e)
    	{
    		theApp.m_log.LogString("Contact::TestAddress: " + e.getMessage());
    	}
    	
    	return bRet;
    }
    
    /**
     * Uses the same update, insert or delete scheme as UpdatePhone for home, work and other
     * addresses. A kind counts as present when any of its five parts is non-empty, and a present
     * kind is rewritten in full, so empty parts overwrite stored ones with "".
     */
    private boolean UpdateAddress(Context ctx)
    {
	    boolean bRet;
    	
    	String select = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=? AND " + 
						ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE + "='" + 
						ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'" + 
						" AND " + ContactsContract.CommonDataKinds.StructuredPostal.TYPE + "=?";   
	    String[] addressHome = {m_sID, String.valueOf(CommonDataKinds.StructuredPostal.TYPE_HOME) };
	    String[] addressOther = {m_sID, String.valueOf(CommonDataKinds.StructuredPostal.TYPE_OTHER)};
	    String[] addressWork = {m_sID, String.valueOf(CommonDataKinds.StructuredPostal.TYPE_WORK)};

	    m_ops = new ArrayList<ContentProviderOperation>();
	    
	    if(m_sHomeStreet.length() > 0  ||  m_sHomeCity.length() > 0  ||  m_sHomeCountry.length() > 0  ||  m_sHomeZIP.length() > 0  ||  m_sHomeState.length() > 0)
	    {
	    	if(TestAddress(ctx, CommonDataKinds.StructuredPostal.TYPE_HOME))
	    	{
			    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
			    		.withSelection(select, addressHome)
			    		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, m_sHomeStreet)
			    		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, m_sHomeCity)
			    		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, m_sHomeCountry)
			    		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, m_sHomeZIP)
			    		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, m_sHomeState).build());
	    	}
	    	else
	    	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, m_sRawID)
		    				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, m_sHomeStreet) 
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, m_sHomeCountry) 
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, m_sHomeCity) 
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, m_sHomeZIP)
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, m_sHomeState) 
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) 
		    				.build());		
	    	}
	    }
	    else
	    {
	        m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
	        	      withSelection(select, addressHome).build());	    	
	    }
	    
	    if(m_sWorkStreet.length() > 0  ||  m_sWorkCity.length() > 0  ||  m_sWorkCountry.length() > 0  ||  m_sWorkZIP.length() > 0  ||  m_sWorkState.length() > 0)
	    {
	    	if(TestAddress(ctx, CommonDataKinds.StructuredPostal.TYPE_WORK))
	    	{
			    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
			    		.withSelection(select, addressWork)
			    		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, m_sWorkStreet)
			    		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, m_sWorkCity)
			    		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, m_sWorkCountry)
			    		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, m_sWorkZIP)
			    		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, m_sWorkState).build());
	    	}
	    	else
	    	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, m_sRawID)
		    				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, m_sWorkStreet) 
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, m_sWorkCountry) 
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, m_sWorkCity) 
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, m_sWorkZIP)
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, m_sWorkState) 
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) 
		    				.build());		
	    	}
	    }
	    else
	    {
	        m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
	        	      withSelection(select, addressWork).build());	    	
	    }
	    
	    if(m_sOtherStreet.length() > 0  ||  m_sOtherCity.length() > 0  ||  m_sOtherCountry.length() > 0  ||  m_sOtherZIP.length() > 0  ||  m_sOtherState.length() > 0)
	    {
	    	if(TestAddress(ctx, CommonDataKinds.StructuredPostal.TYPE_OTHER))
	    	{
			    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
			    		.withSelection(select, addressOther)
			    		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, m_sOtherStreet)
			    		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, m_sOtherCity)
			    		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, m_sOtherCountry)
			    		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, m_sOtherZIP)
			    		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, m_sOtherState).build());
	    	}
	    	else
	    	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, m_sRawID)
		    				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, m_sOtherStreet) 
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, m_sOtherCountry) 
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, m_sOtherCity) 
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, m_sOtherZIP)
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, m_sOtherState) 
		    				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER) 
		    				.build());		
	    	}
	    }
	    else
	    {
	        m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
	        	      withSelection(select, addressOther).build());	    	
	    }
	    
	    try
	    {
			@SuppressWarnings("unused")
			ContentProviderResult[] results = ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, m_ops);
			bRet = true;
		} catch (Exception e) {
			bRet = false;
			m_sError = e.getMessage();
			theApp.m_log.LogString("Contact::Update: " + e.getMessage());
		}	    
	    
		return bRet;
    }

    /**
     * True when the contact has at least one Note row, counted across all its raw contacts.
     */
    private boolean TestNote(Context ctx)
    {
    	boolean bRet = false;
    	
    	try
    	{
        	String noteWhere =  ContactsContract.Data.CONTACT_ID + " = ? AND " + 
             			   	    ContactsContract.Data.MIMETYPE + " = ?";
        	String[] noteWhereParams = new String[]{
        				m_sID, 
        				ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
        	
        	Cursor noteCur = ctx.getContentResolver().query(
        			ContactsContract.Data.CONTENT_URI, 
        			null, 
        			noteWhere, 
        			noteWhereParams, 
        			null);

        	if (noteCur != null)
        	{
        		if(noteCur.getCount() > 0)
        			bRet = true;
        		
        		noteCur.close();
        	}
    	}
    	catch(Exception e)
    	{
    		theApp.m_log.LogString("Contact::TestNote: " + e.getMessage());
    	}
    	
    	return bRet;
    }
    
    /**
     * Sets every Note row of the contact to m_sNote, inserts one row on m_sRawID when none exists,
     * or deletes all note rows when m_sNote is empty.
     */
    private boolean UpdateNote(Context ctx)
    {
    	boolean bRet;
        
    	String selectNote = ContactsContract.CommonDataKinds.Note.CONTACT_ID + "=? AND " + 
        					ContactsContract.CommonDataKinds.Note.MIMETYPE + "='"    + 
        					ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'";
    	String[] noteArgs = {m_sID};

    	m_ops = new ArrayList<ContentProviderOperation>();

    	if(m_sNote.length() > 0)
    	{
    		if(TestNote(ctx))
    		{
		        m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
		        		.withSelection(selectNote, noteArgs)
		        		.withValue(ContactsContract.CommonDataKinds.Note.NOTE, m_sNote)
	        		    .build());
    		}
    		else
    		{
    			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)		    				
        				.withValue(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, m_sRawID)
        				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
        				.withValue(ContactsContract.CommonDataKinds.Note.NOTE, m_sNote)
    		    		.build());
     		
    		}
        }
        else
        {
        	m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
        			.withSelection(selectNote, noteArgs)
        			.build());
        }
    	
	    try
	    {
			@SuppressWarnings("unused")
			ContentProviderResult[] results = ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, m_ops);
			bRet = true;
		} catch (Exception e) {
			bRet = false;
			m_sError = e.getMessage();
			theApp.m_log.LogString("Contact::Update: " + e.getMessage());
		}	    
		
		return bRet;
    }

    /**
     * True when the contact has at least one Website row.
     */
    private boolean TestURL(Context ctx)
    {
    	boolean bRet = false;
    	
    	try
    	{    	
	    	String urlWhere =  ContactsContract.Data.CONTACT_ID + " = ? AND " + 
						   		      ContactsContract.Data.MIMETYPE + " = ?";		  
	    	String[] urlWhereParams = new String[]{
					m_sID, 
					ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};
	    	
	    	Cursor urlCur = ctx.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					null, 
					urlWhere, 
					urlWhereParams, 
					null);
	
	    	if (urlCur != null)
	    	{
	    		if(urlCur.getCount() > 0)
	    			bRet = true;
	    		
	    		urlCur.close();
	    	}
		}
		catch(Exception e)
		{
			theApp.m_log.LogString("Contact::TestURL: " + e.getMessage());
		}
		
		return bRet;
	}
	
	/**
	 * Existing Website rows keep their type when updated, and only a newly inserted row gets
	 * TYPE_HOMEPAGE. An empty URL deletes every website row of the contact.
	 */
	private boolean UpdateURL(Context ctx)
	{
    	boolean bRet;
        
    	String select = ContactsContract.CommonDataKinds.Website.CONTACT_ID + "=? AND " + 
    			    	ContactsContract.CommonDataKinds.Website.MIMETYPE + "='" + 
    			    	ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'";
    	String[] urlArgs = {m_sID};

    	m_ops = new ArrayList<ContentProviderOperation>();

    	if(m_sURL != null  &&  m_sURL.length() > 0)
    	{
    		if(TestURL(ctx))
    		{
		        m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
		        		.withSelection(select, urlArgs)
		        		.withValue(ContactsContract.CommonDataKinds.Website.URL, m_sURL)
	        		    .build());
    		}
    		else
    		{
    			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)		    				
        				.withValue(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, m_sRawID)
        				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
        				.withValue(ContactsContract.CommonDataKinds.Website.URL, m_sURL)
        				.withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE)
    		    		.build());
    		}
        }
        else
        {
        	m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
        			.withSelection(select, urlArgs)
        			.build());
        }
    	
	    try
	    {
			@SuppressWarnings("unused")
			ContentProviderResult[] results = ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, m_ops);
			bRet = true;
		} catch (Exception e) {
			bRet = false;
			m_sError = e.getMessage();
			theApp.m_log.LogString("Contact::Update: " + e.getMessage());
		}	    
		
		return bRet;
	}
	
    /**
     * True when the contact has at least one Organization row.
     */
    private boolean TestOrg(Context ctx)
    {
    	boolean bRet = false;
    	
    	try
    	{
        	String orgWhere =  ContactsContract.Data.CONTACT_ID + " = ? AND " + 
				   		   		      ContactsContract.CommonDataKinds.Organization.MIMETYPE + " = ?";
        	String[] orgWhereParams = new String[]{
        				m_sID, 
        				ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        	
        	Cursor orgCur = ctx.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					null, 
					orgWhere, 
					orgWhereParams, 
					null);

                if (orgCur != null)
                {
                        if (orgCur.getCount() > 0)
                                bRet = true;

                        orgCur.close();
                }
    	}
    	catch(Exception e)
    	{
    		theApp.m_log.LogString("Contact::TestOrganisation: " + e.getMessage());
    	}
    	
    	return bRet;
    }
    
    /**
     * Updates company and title together on every Organization row, inserts a row when none
     * exists, or deletes all rows when both are empty.
     */
    private boolean UpdateOrg(Context ctx)                                                                   
	{
    	boolean bRet;
        
    	String select =     ContactsContract.CommonDataKinds.Organization.CONTACT_ID + "=? AND " + 
    			    		ContactsContract.CommonDataKinds.Organization.MIMETYPE + "='" + 
    			    		ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";
    	String[] args = {m_sID};

    	m_ops = new ArrayList<ContentProviderOperation>();

    	if(m_sCompany.length() > 0  ||  m_sTitle.length() > 0)
    	{
    		if(TestOrg(ctx))
    		{
		        m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
		        		.withSelection(select, args)
		        		.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, m_sCompany)
		        		.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, m_sTitle)
	        		    .build());
    		}
    		else
    		{
    			m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)		    				
        				.withValue(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, m_sRawID)
        				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
        				.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, m_sCompany)
        				.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, m_sTitle)
    		    		.build());
     		
    		}
        }
        else
        {
        	m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
        			.withSelection(select, args)
        			.build());
        }
    	
	    try
	    {
			@SuppressWarnings("unused")
			ContentProviderResult[] results = ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, m_ops);
			bRet = true;
		} catch (Exception e) {
			bRet = false;
			m_sError = e.getMessage();
			theApp.m_log.LogString("Contact::Update: " + e.getMessage());
		}	    
		
		return bRet;
    }

    /**
     * True when the contact has at least one IM row.
     */
    private boolean TestIM(Context ctx)
    {
    	boolean bRet = false;
    	
    	try
    	{
        	String imWhere =  ContactsContract.Data.CONTACT_ID + " = ? AND " + 
				   		   		      ContactsContract.Data.MIMETYPE + " = ?";
        	String[] imWhereParams = new String[]{
        				m_sID, 
        				ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};
        	
        	Cursor imCur = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, imWhere, imWhereParams, null);
        	
        	if (imCur != null)
        	{
        		if(imCur.getCount() > 0)
        			bRet = true;
        		
        		imCur.close();
        	}
    	}
    	catch(Exception e)
    	{
    		theApp.m_log.LogString("Contact::GetIM: " + e.getMessage());
    	}
    	
    	return bRet;
    }
    
    /**
     * An update changes only DATA, so an existing row keeps its protocol, while an inserted row
     * gets MSN. An empty handle deletes every IM row.
     */
    private boolean UpdateIM(Context ctx)
    {
    	boolean bRet;
        
		m_ops = new ArrayList<ContentProviderOperation>();
		
		String selectIM =   ContactsContract.Data.CONTACT_ID + "=? AND " + 
							ContactsContract.Data.MIMETYPE + "='" + 
							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'";
	    String[] imArgs = { m_sID };
	    
	    if(m_sIM.length() > 0)
	    {
	    	if(TestIM(ctx))
	    	{
			    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
			    		.withSelection(selectIM, imArgs)
			    		.withValue(ContactsContract.CommonDataKinds.Im.DATA, m_sIM).build());	    		
	    	}
	    	else
	    	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	    				.withValue(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, m_sRawID)
	    				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
	    				.withValue(ContactsContract.CommonDataKinds.Im.DATA, m_sIM)
	    				.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN) 
	    				.build());	    		
	    	}
	    }
	    else
	    {
       	  m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
  	    		  	.withSelection(selectIM, imArgs).build());
	    }
	    
	    try
	    {
			@SuppressWarnings("unused")
			ContentProviderResult[] results = ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, m_ops);
			bRet = true;
		} catch (Exception e) {
			bRet = false;
			m_sError = e.getMessage();
			theApp.m_log.LogString("Contact::Update: " + e.getMessage());
		}	    
		
		return bRet;
    }
    
    /**
     * Only ever updates. With a first or last name set, the given and family names are written;
     * otherwise the display name is. When the contact has no StructuredName row, the update
     * matches nothing and the batch still succeeds.
     */
    private boolean UpdateNames(Context ctx)
    {
	    boolean bRet;
	    
    	String select = ContactsContract.Data.CONTACT_ID + "=? AND " + 
    			        ContactsContract.Data.MIMETYPE + "='" + 
   			            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'";
    	String[] args = { m_sID };
    	m_ops = new ArrayList<ContentProviderOperation>(); 	
    	
	    if(m_sFirstName.length() > 0  ||  m_sLastName.length() > 0)
	    {
		    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
		    		.withSelection(select, args)
		    		.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, m_sFirstName)  
		    		.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, m_sLastName).build());		
	    }
	    else
	    {
		    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
		    		.withSelection(select, args)
		    		.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, m_sDisplayName) 		    		 
		    		.build());		    	
	    }

	    try
	    {
			@SuppressWarnings("unused")
			ContentProviderResult[] results = ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, m_ops);
			bRet = true;
		} catch (Exception e) {
			bRet = false;
			m_sError = e.getMessage();
			theApp.m_log.LogString("Contact::Update: " + e.getMessage());
		}	    
		
		return bRet;
    }

    /**
     * Scans every Event row without stopping early and returns true when any row has type
     * nTestType.
     */
    private boolean TestEvent(Context ctx, int nTestType)
    {
    	boolean bRet = false;
    	
    	try
    	{
        	String evWhere =  ContactsContract.Data.CONTACT_ID + " = ? AND " + 
				   		   		   ContactsContract.Data.MIMETYPE + " = ?";
        	String[] evWhereParams = new String[]{
        				m_sID, 
        				ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
        	
        	Cursor evCur = ctx.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					null, 
					evWhere, 
					evWhereParams, 
					null);

                if (evCur != null)
                {
                        while (evCur.moveToNext())
                        {
                                int type = evCur.getInt(evCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));

                                if(type == nTestType)
                                        bRet = true;
                        }

                        evCur.close();
                }

    	}
    	catch(Exception e)
    	{
    		theApp.m_log.LogString("Contact::TestEvents: " + e.getMessage());
    	}
    	
    	return bRet;
    }
    
    /**
     * Birthday and anniversary each follow the update, insert or delete scheme on their own,
     * selected by event type. Both values go through InternalToDate before they are written.
     */
    private boolean UpdateEvents(Context ctx)
    {
	    boolean bRet;
	    
    	m_ops = new ArrayList<ContentProviderOperation>();
    	String select = ContactsContract.CommonDataKinds.Event.CONTACT_ID + "=? AND " + 
    			        ContactsContract.Data.MIMETYPE + "='" + 
   			            ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' AND " + 
   			            ContactsContract.CommonDataKinds.Event.TYPE + "=?";
    	
        String[] birthdayArgs = {m_sID, String.valueOf(Event.TYPE_BIRTHDAY)};	
    	String[] anniversaryArgs = {m_sID, String.valueOf(Event.TYPE_ANNIVERSARY)};
    	
        if(m_sBirthDay.length() > 0)
        {
        	if(TestEvent(ctx, CommonDataKinds.Event.TYPE_BIRTHDAY))
        	{
		        m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
		        		.withSelection(select, birthdayArgs)
		        		.withValue(ContactsContract.CommonDataKinds.Event.DATA, InternalToDate(m_sBirthDay)).build());	        		
        	}
        	else
        	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	    				.withValue(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, m_sRawID)
	    				.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
	    				.withValue(ContactsContract.CommonDataKinds.Event.DATA, InternalToDate(m_sBirthDay))
	    				.withValue(ContactsContract.CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY).build());	    		
        	}
        }
        else
        {
    	  m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
        		  	.withSelection(select, birthdayArgs)
        		  	.build());
        }

        if(m_sAnniversary.length() > 0)
        {
        	if(TestEvent(ctx, CommonDataKinds.Event.TYPE_ANNIVERSARY))
        	{
		        m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
		        		.withSelection(select, anniversaryArgs)
		        		.withValue(ContactsContract.CommonDataKinds.Event.DATA, InternalToDate(m_sAnniversary)).build());		        		
        	}
        	else
        	{
	    		m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	    				.withValue(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, m_sRawID)
	    				.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
	    				.withValue(ContactsContract.CommonDataKinds.Event.DATA, InternalToDate(m_sAnniversary))
	    				.withValue(ContactsContract.CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_ANNIVERSARY).build());	    		
        	}
         }
        else
        {
    	  m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
          		  	.withSelection(select, anniversaryArgs).build());		        
        }
    	 
	    try
	    {
			@SuppressWarnings("unused")
			ContentProviderResult[] results = ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, m_ops);
			bRet = true;
		} catch (Exception e) {
			bRet = false;
			m_sError = e.getMessage();
			theApp.m_log.LogString("Contact::Update: " + e.getMessage());
		}	    
		
		return bRet;
    }

    /**
     * Returns whether a row of type nTestType exists, and also stores the first addresses it reads
     * in m_sMailTest1..3. The loop stops at the first type match, so that record can be partial.
     * Called with -1, which matches no email type, it reads every row and keeps the first three.
     */
    private boolean TestMail(Context ctx, int nTestType)
    {
    	boolean bRet = false;
    	int nCnt = 0;
    	
    	// Cleared first, so that when the contact has fewer than three addresses the unused slots
    	// are "" for CompareMail.
    	m_sMailTest1 = "";
    	m_sMailTest2 = "";
    	m_sMailTest3 = "";
    	
    	try
    	{
        	String emailWhere =  ContactsContract.Data.CONTACT_ID + " = ? AND " + 
				   		   		ContactsContract.Data.MIMETYPE + " = ?";
        	String[] emailWhereParams = new String[]{
        				m_sID, 
        				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
        	
        	Cursor emailCur = ctx.getContentResolver().query(
        			ContactsContract.Data.CONTENT_URI, 
        			null, 
        			emailWhere, 
        			emailWhereParams, 
        			null);

        	if (emailCur != null)
        	{
        		while (!bRet && emailCur.moveToNext())
        		{
        			int nType = emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
        			String sMail = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        			if(nTestType == nType)
        				bRet = true;
        			
        			switch(nCnt)
        			{
        				case 0:
        					m_sMailTest1 = sMail;
        					break;
        				case 1:
        					m_sMailTest2 = sMail;
        					break;
        				case 2:
        					m_sMailTest3 = sMail;
        					break;
        			}
        			
        			++nCnt;
        		}
        		
        		emailCur.close();
        	}
    	}
    	catch(Exception e)
    	{
    		theApp.m_log.LogString("Contact::TestMail: " + e.getMessage());
    	}
    	
    	return bRet;
    }
    
    /**
     * True when the stored addresses and m_sMail1..3 hold the same number of non-empty values and
     * each stored value equals one of the fields, ignoring case and order. Stored "a@x", "b@x"
     * against "B@X", "a@x", "" gives true. Stored "a@x" against "a@x", "b@x", "" gives false on
     * count alone.
     */
    private boolean CompareMail()
    {
    	int nCnt1, nCnt2;
    	boolean bRet = false;
        
    	nCnt1 = nCnt2 = 0;
    	
    	if(m_sMailTest1.length() > 0)
    		++nCnt1;
    	if(m_sMailTest2.length() > 0)
    		++nCnt1;
    	if(m_sMailTest3.length() > 0)
    		++nCnt1;
    	
    	if(m_sMail1.length() > 0)
    		++nCnt2;
    	if(m_sMail2.length() > 0)
    		++nCnt2;
    	if(m_sMail3.length() > 0)
    		++nCnt2;
    	
    	if(nCnt1 != nCnt2)
    		bRet = false;
    	else
    	{
    		boolean bMatch1, bMatch2, bMatch3;
    		
    		bMatch1 = bMatch2 = bMatch3 = true;
    		
    		// An empty stored slot counts as matched when some field is also empty. Once the
    		// counts are equal, that happens exactly when fewer than three addresses are in use.
    		if(m_sMailTest1.compareToIgnoreCase(m_sMail1) != 0  &&  
    		   m_sMailTest1.compareToIgnoreCase(m_sMail2) != 0  &&   
    		   m_sMailTest1.compareToIgnoreCase(m_sMail3) != 0)
    			bMatch1 = false;
    		if(m_sMailTest2.compareToIgnoreCase(m_sMail1) != 0  &&  
    	       m_sMailTest2.compareToIgnoreCase(m_sMail2) != 0  &&   
    	       m_sMailTest2.compareToIgnoreCase(m_sMail3) != 0)
    			bMatch2 = false;
    		if(m_sMailTest3.compareToIgnoreCase(m_sMail1) != 0  &&  
     	       m_sMailTest3.compareToIgnoreCase(m_sMail2) != 0  &&   
    	       m_sMailTest3.compareToIgnoreCase(m_sMail3) != 0)
    			bMatch3 = false;
    		
			bRet = bMatch1 & bMatch2 & bMatch3;
    	}
    	
    	return bRet;
    }
    
    /**
     * Google contacts keep typed slots as the other data kinds do: work for m_sMail1, home for
     * m_sMail2 and other for m_sMail3, each updated, inserted or deleted. Other accounts are
     * compared as a set and, when they differ, all their rows are replaced.
     */
    private boolean UpdateMail(Context ctx)
    {
	    boolean bRet;
        
		String selectMail =     ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=? AND " + 
								     ContactsContract.CommonDataKinds.Email.MIMETYPE + "='"    + 
				     ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' AND " + 
				     ContactsContract.CommonDataKinds.Email.TYPE + "=?";
		
		String[] emailHome = {m_sID, String.valueOf(CommonDataKinds.Email.TYPE_HOME) };
	    String[] emailWork = {m_sID, String.valueOf(CommonDataKinds.Email.TYPE_WORK)};
	    String[] emailOther = {m_sID, String.valueOf(CommonDataKinds.Email.TYPE_OTHER)};

		// Matches every email row of the contact whatever its type, for the full replacement
		// below.
		String selectMailDel =  ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=? AND " + 
							         ContactsContract.CommonDataKinds.Email.MIMETYPE + "='"    + 
			                          ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
		String[] emailAll = {m_sID};
	    
	    m_ops = new ArrayList<ContentProviderOperation>();
	    
	    if(IsGoogle(m_sType))	    
	    {
		    if(m_sMail1.length() > 0)
		    {
		    	if(TestMail(ctx, CommonDataKinds.Email.TYPE_WORK))
		    	{
				    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				    		.withSelection(selectMail, emailWork)
				    		.withValue(ContactsContract.CommonDataKinds.Email.DATA, m_sMail1).build());
		    	}
		    	else
		    	{
				    m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				    		.withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, m_sRawID)
				    		.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				    		.withValue(ContactsContract.CommonDataKinds.Email.DATA, m_sMail1)
				    		.withValue(ContactsContract.CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_WORK).build());		    		
		    	}
		    }
		    else
		    {
			    m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
				      withSelection(selectMail, emailWork).build());	    	
		    }
		    
		    if(m_sMail2.length() > 0)
		    {
		    	if(TestMail(ctx, CommonDataKinds.Email.TYPE_HOME))
		    	{
				    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				    		.withSelection(selectMail, emailHome)
				    		.withValue(ContactsContract.CommonDataKinds.Email.DATA, m_sMail2).build());
		    	}
		    	else
		    	{
				    m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				    		.withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, m_sRawID)
				    		.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				    		.withValue(ContactsContract.CommonDataKinds.Email.DATA, m_sMail2)
				    		.withValue(ContactsContract.CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_HOME).build());		    		
		    	}
		    }
		    else
		    {
			    m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
			      	      withSelection(selectMail, emailHome).build());	    	
		    }
		    
		    if(m_sMail3.length() > 0)
		    {
		    	if(TestMail(ctx, CommonDataKinds.Email.TYPE_OTHER))
		    	{
				    m_ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				    		.withSelection(selectMail, emailOther)
				    		.withValue(ContactsContract.CommonDataKinds.Email.DATA, m_sMail3).build());
		    	}
		    	else
		    	{
				    m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				    		.withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, m_sRawID)
				    		.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				    		.withValue(ContactsContract.CommonDataKinds.Email.DATA, m_sMail3)
				    		.withValue(ContactsContract.CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_OTHER).build());		    		
		    	}
		    }
		    else
		    {
			    m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
			      	      withSelection(selectMail, emailOther).build());	    	
		    }	    
	    }
	    else
	    {
			// Skiljer sig adresserna tas alla bort och läggs in på nytt
			TestMail(ctx, -1);
			// The return value of TestMail is not used here; the call only fills m_sMailTest1..3
			// for CompareMail.
			if(!CompareMail())
			{
			    // The delete runs in its own batch before any insert is queued, so all email rows
			    // of the contact are gone before the new ones are written. A failed delete ends
			    // here with false, so inserts are queued only when it succeeded. They carry
			    // TYPE_CUSTOM, so no home/work/other split is kept for accounts other than Google.
			    m_ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
			    		withSelection(selectMailDel, emailAll).build());
				
			    try {
					@SuppressWarnings("unused")
					ContentProviderResult[] results = ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, m_ops);
				    bRet = true;
				} catch (Exception e) {
					bRet = false;
					m_sError = e.getMessage();
					theApp.m_log.LogString("Contact::UpdateMail: " + e.getMessage());
					return bRet;
				}
			    
			    m_ops = new ArrayList<ContentProviderOperation>();
				if(bRet)
				{
					if(m_sMail1.length() > 0)
					{
					    m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					    		.withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, m_sRawID)
					    		.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					    		.withValue(ContactsContract.CommonDataKinds.Email.DATA, m_sMail1)
					    		.withValue(ContactsContract.CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_CUSTOM).build());		    				
					}
			    
					if(m_sMail2.length() > 0)
					{
					    m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					    		.withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, m_sRawID)
					    		.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					    		.withValue(ContactsContract.CommonDataKinds.Email.DATA, m_sMail2)
					    		.withValue(ContactsContract.CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_CUSTOM).build());		    		
					}
		    
					if(m_sMail3.length() > 0)
					{
					    m_ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					    		.withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, m_sRawID)
					    		.withValue(ContactsContract.Data.MIMETYPE,	ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					    		.withValue(ContactsContract.CommonDataKinds.Email.DATA, m_sMail3)
					    		.withValue(ContactsContract.CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_CUSTOM).build());		    		
					}
				}
			}	    		
	    }
	    
	    // For Google contacts this applies the typed operations. For other accounts it applies the
	    // queued inserts, or an empty list when the addresses already matched, which changes
	    // nothing and still returns true.
	    try
	    {
			@SuppressWarnings("unused")
			ContentProviderResult[] results = ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, m_ops);
			bRet = true;
		} catch (Exception e) {
			bRet = false;
			m_sError = e.getMessage();
			theApp.m_log.LogString("Contact::UpdateMail: " + e.getMessage());
		}	    
		
		return bRet;	    
    }
    
    /**
     * Writes the fields back onto existing contact m_sID. Each data kind runs as its own batch in
     * a fixed order: phone, address, note, IM, names, organisation, events, URL, then mail. The
     * chain stops at the first false, and kinds written before that stay written. m_sCategory and
     * the photo are not touched.
     */
    public boolean Update(Context ctx)
    {
 	    boolean bRet = false;
		
    	if(m_sID.length() != 0)
    	{
    		// m_sRawID must be set before any Update step runs, because their insert operations
    		// attach new rows to it.
    		m_sRawID = FindRawID(ctx, m_sID);
			
    		if(m_sRawID.length() != 0)
    		{
    			if(UpdatePhone(ctx))
    			{
    				if(UpdateAddress(ctx))
    				{
    					if(UpdateNote(ctx))
    					{
    						if(UpdateIM(ctx))
    						{
    							if(UpdateNames(ctx))
    							{
    								if(UpdateOrg(ctx))
    								{
    									if(UpdateEvents(ctx))
    									{
	    									if(UpdateURL(ctx))
	    									{
	    										if(UpdateMail(ctx))
	    											bRet = true;
	    									}
    									}
    								}
    							}
    						}
    					}
    				}
    			}
    		}
    	}    	

    	return bRet;
    }
}
