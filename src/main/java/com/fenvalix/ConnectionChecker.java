/*
 * Background loop that wakes once a second and never ends. While the status is connected or an
 * accept is waiting, it sends CONNECTION_LOST to whichever handler matches m_nConnectedWith once
 * more than 30 seconds have passed since theApp.m_liLastCommand. It also sends UPDATE_STATUS to
 * the main handler whenever theApp.getActivityInfo() changes. While a long operation is flagged,
 * the last-command time is moved to now, so no timeout fires.
 */
package com.fenvalix;

public class ConnectionChecker extends Thread {
	String m_sStatus="";
	
	public void run() {
		while (true) {
			if (theApp.m_bLongOperation == true) {
				theApp.m_liLastCommand = System.currentTimeMillis();
			}
			if (theApp.m_nConnectionStatus == theApp.CONNECTION_CONNECTED || theApp.m_bAcceptWaiting == true) {
				// Example: with the last command at time t, the first timeout is raised at about
				// t+30001 ms. It repeats each second afterwards, because this loop never resets
				// m_liLastCommand.
				if ((System.currentTimeMillis()-theApp.m_liLastCommand) > 30000) {
					theApp.m_log.LogString(String.format("ConnectionChecker timeout :%d", theApp.m_nConnectedWith));
					if (theApp.m_msgHandler != null) {
						if (theApp.m_nConnectedWith == theApp.CONNECTED_MAIN) {
	                        theApp.m_msgHandler.obtainMessage(theApp.CONNECTION_LOST, 0, -1).sendToTarget();
						}
					}
					if (theApp.m_msgHandlerWidget != null) {
						if (theApp.m_nConnectedWith == theApp.CONNECTED_WIDGET) {
							theApp.m_msgHandlerWidget.obtainMessage(theApp.CONNECTION_LOST, 0, -1).sendToTarget();						
						}
					}
					if (theApp.m_msgHandlerRepeat != null) {
						if (theApp.m_nConnectedWith == theApp.CONNECTED_REPEAT) {
					        theApp.m_msgHandlerRepeat.obtainMessage(theApp.CONNECTION_LOST, 0, -1).sendToTarget();
						}
					}
				}
				// m_sStatus starts empty, so the first non-empty activity info triggers an update.
				if (theApp.getActivityInfo().compareTo(m_sStatus) !=0) {
					m_sStatus = theApp.getActivityInfo();
					try {
						if (theApp.m_msgHandler != null) {
	                        theApp.m_msgHandler.obtainMessage(theApp.UPDATE_STATUS, 0, -1).sendToTarget();
						}
					}
					catch (Exception e) {
						
					}
				}
			}

	
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

	}

}
