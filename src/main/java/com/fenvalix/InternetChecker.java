/*
 * Polls every two seconds and sends INET_ACCESS_CHANGE to the main handler whenever
 * Generic.InternetAccess differs from the last seen value. setActivity stores the activity and
 * records the starting value. Nothing is checked while no activity is set.
 */
package com.fenvalix;

import android.app.Activity;

public class InternetChecker extends Thread {
	Activity m_activity;
	boolean m_bInternetAccess;
	
	public void setActivity(Activity activity) {
		m_activity = activity;
		if (m_activity != null) {
			m_bInternetAccess = theApp.m_generic.InternetAccess(m_activity);
		}
	}
	
	public void run() {
		while (true) {
			if (m_activity != null) {
				if (m_bInternetAccess != theApp.m_generic.InternetAccess(m_activity)) {
			        theApp.m_msgHandler.obtainMessage(theApp.INET_ACCESS_CHANGE, 0, -1).sendToTarget();
			        // Queries again rather than reusing the value just compared.
			        m_bInternetAccess = theApp.m_generic.InternetAccess(m_activity);
				}
			}
	
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		}

	}

}
