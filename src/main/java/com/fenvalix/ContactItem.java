/*
 * Plain holder of five string fields, each starting as an empty string, with get and set pairs. A
 * static helper reads a contact's photo bytes through the contacts provider.
 */
package com.fenvalix;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContactItem {
		
		private String m_sName = "";
		private String m_sImage = "";
		private String m_sPhone = "";
		private String m_sCategory = "";
		private String m_sCompany = "";
		
		public void setName(String sName) {
			m_sName = sName;
		}
		public String getName() {
			return m_sName;
		}
		public void setImage(String sImage) {
			m_sImage = sImage;
		}
		public String getImage() {
			return m_sImage;
		}
		public void setPhone(String sPhone) {
			m_sPhone = sPhone;
		}
		public String getPhone() {
			return m_sPhone;
		}
		public void setCategory(String sCategory) {
			m_sCategory = sCategory;
		}
		public String getCategory() {
			return m_sCategory;
		}
		public void setCompany(String sCompany) {
			m_sCompany = sCompany;
		}
		public String getCompany() {
			return m_sCompany;
		}
		
		
		/**
		 * Returns the photo bytes of the contact with this id. Returns null when there is no photo
		 * stream, available() reports 0 or reading fails. Only the number of bytes reported by
		 * available() is read, in full.
		 */
		public static byte[] getImage(ContentResolver cr, int lID) { 
			Uri uri;
			// The int id is widened to long and appended to the contacts content URI.
			uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, lID);
		  InputStream input = ContactsContract.Contacts  
		      .openContactPhotoInputStream(cr, uri); 
		  byte[] buffer = null;
		  if (input != null) {
			  try {
				int nLen = input.available();
				if (nLen > 0) {
			          buffer = new byte[nLen];
			          // readFully throws EOFException, an IOException, if the stream ends before
			          // nLen bytes, and the catch then turns the result into null.
			          new DataInputStream(input).readFully(buffer, 0, nLen);
				}
			} catch (IOException e) {
				buffer = null;
				e.printStackTrace();
			}
			// Close runs after a successful or failed read; an error while closing is ignored.
			try {
				input.close();
			} catch (IOException e) {
			}
		  } 
		  return buffer;
		}	
}
