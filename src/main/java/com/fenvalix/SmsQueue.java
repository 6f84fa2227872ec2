/*
 * First-in first-out queue of SMS, call and MMS events, kept in four parallel arrays indexed by
 * position. add skips an event whose type and address are already queued. get moves the oldest
 * entry into the public fields and shifts the rest forward, so callers read those fields only
 * after get returns true.
 */
package com.fenvalix;

public class SmsQueue {

	private boolean check(int nEventType, String addr) {
		// Also covers the first call, when the arrays are still null.
		if(m_nCount == 0) 
			return false;
		for (int i=0; i < m_nCount; i++) {
			if(m_nArrEventType[i] == nEventType
			&& 	addr.compareTo(m_sArrAddress[i]) == 0) {
				return true; //si esta en la lista
			}
		}
		return false; //no esta en la lista
	}
	
	
	public void add(int nEventType, String sAddress, String sDisplayName, String sMsg) {

		theApp.m_log.LogString("Queue add: "+sAddress+" "+sDisplayName+" "+sMsg);
		
		int i = 0;
		if(check(nEventType, sAddress)) { //esta en la lista
			return;
		}

		// The arrays grow by exactly one per add, copying the first m_nCount entries; slots past
		// the count left by get or Clear are dropped here.
		int[] 		nArrEventType = new int[m_nCount+1];
		String[] 	sArrAddress = new String[m_nCount + 1];
		String[] 	sArrMsg = new String[m_nCount + 1];
		String[] 	sArrDisplayName = new String[m_nCount + 1];
		
		for(i = 0; i < m_nCount; i++) { //copia valor de elementos anteriores
			sArrDisplayName[i] = m_sArrDisplayName[i];
			sArrAddress[i] = m_sArrAddress[i];
			nArrEventType[i] = m_nArrEventType[i];
			sArrMsg[i] = m_sArrMsg[i];
		}
		sArrMsg[i] = sMsg;
		sArrAddress[i] = sAddress;
		nArrEventType[i] = nEventType;
		sArrDisplayName[i] = sDisplayName;
		
		m_sArrAddress = sArrAddress;
		m_sArrMsg = sArrMsg;
		m_sArrDisplayName = sArrDisplayName;
		m_nArrEventType = nArrEventType;

		m_nCount += 1;
	}
	
	public boolean get() {
		if(m_nCount == 0) 
			return false;
		
		m_sDisplayName 	= m_sArrDisplayName[0];
		m_sAddress 		= m_sArrAddress[0];
		m_nEventType 	= m_nArrEventType[0];
		m_sMsg 			= m_sArrMsg[0];
		// Example: with [A, B] queued, get fills the fields from A, leaves the arrays as [B, B]
		// and sets the count to 1.
		for(int ii = 0; ii < m_nCount-1; ii++) {
			m_sArrDisplayName[ii] = m_sArrDisplayName[ii+1];
			m_sArrAddress[ii] = m_sArrAddress[ii+1];
			m_nArrEventType[ii] = m_nArrEventType[ii+1];
			m_sArrMsg[ii] = m_sArrMsg[ii+1];
		}
		m_nCount -= 1;
		theApp.m_log.LogString("Queue get: "+String.format("%d", m_nCount));
		return true;
	}
	
	/**
	 * Only the count is reset; the arrays stay and are replaced by the next add.
	 */
	public void Clear() {
		theApp.m_log.LogString("Queue clear");
		m_nCount = 0;
	}
	
	public String m_sAddress;
	public String m_sDisplayName;
	public String m_sMsg;
	public int    m_nEventType;

	private int[] 		m_nArrEventType;
	private String[] 	m_sArrAddress;
	private String[] 	m_sArrMsg;
	private String[] 	m_sArrDisplayName;

	private int 			m_nCount = 0;
	public final static int EVENT_SMS = 1;
	public final static int EVENT_CALL = 2;
	public final static int EVENT_MMS = 3;
}
