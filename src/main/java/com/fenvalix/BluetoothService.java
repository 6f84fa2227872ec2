/*
 * Connects to a chosen Bluetooth device on a background thread, then serves desktop requests over
 * that socket until the peer ends the session or the link fails. connect reports each stage
 * through setState to whichever screen owns the connection. CommandLoop reads framed requests,
 * passes them to a CommandParser and writes back its text or byte reply. stop closes the shared
 * socket from another thread.
 */
package com.fenvalix;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Opens an RFCOMM link to the desktop and runs the desktop's command loop over it, with the same
 * framing as the Wi-Fi command thread. States go out as message 1 with arg1 2 connecting, 3
 * connected, -1 failed (m_sErrorMsg says why) and 0 ended.
 */
public class BluetoothService {
	/**
	 * Written by the connect thread before it posts -1, so a handler reading it on that message
	 * sees the reason; cleared at each connect.
	 */
	public static String m_sErrorMsg = "";

	// The serial port service record
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	Context m_context;
	BluetoothSocket m_socket;

	public BluetoothService(Context context) {
		m_context = context;
	}

	/**
	 * Goes to the handler that theApp.m_nConnectedWith names, as SMSWiFi.setState does.
	 */
	private void setState(int nState) {
		// Main's handler by default; the widget or repeat handler replaces it when that screen
		// started the connection, and with no handler the state is only logged.
		Handler handler = theApp.m_msgHandler;
		if(theApp.m_nConnectedWith == theApp.CONNECTED_WIDGET)
			handler = theApp.m_msgHandlerWidget;
		if(theApp.m_nConnectedWith == theApp.CONNECTED_REPEAT)
			handler = theApp.m_msgHandlerRepeat;
		theApp.m_log.LogString(String.format("BT setState: %d", nState));
		if(handler != null)
			handler.obtainMessage(theApp.MESSAGE_STATE_CHANGE, nState, -1).sendToTarget();
	}

	public void connect(final BluetoothDevice device) {
		m_sErrorMsg = "";
		setState(2);
		new Thread() {
			@Override
			public void run() {
				try {
					// A positive port setting opens that RFCOMM channel directly through
					// createRfcommSocket, found by reflection; otherwise the channel comes from
					// the service record lookup.
					if(theApp.m_settings.m_nBtPort > 0)
						m_socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, theApp.m_settings.m_nBtPort);
					else
						m_socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					// A discovery still running slows connecting, so it is stopped first.
					if(theApp.m_bluetoothAdapter != null)
						theApp.m_bluetoothAdapter.cancelDiscovery();
					m_socket.connect();
				} catch (Exception e) {
					// Errors from the reflective call arrive wrapped in InvocationTargetException,
					// whose cause carries the real message; String.valueOf turns a missing message
					// into the text null.
					m_sErrorMsg = String.valueOf(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
					theApp.m_log.LogString("BT connect: " + m_sErrorMsg);
					setState(-1);
					return;
				}
				setState(3);
				CommandLoop();
				setState(0);
			}
		}.start();
	}

	private void CommandLoop() {
		CommandParser parser = new CommandParser();
		parser.setContext(m_context);
		// Only its RecvAll and send are used, so Bluetooth requests and replies are framed exactly
		// like the Wi-Fi ones.
		SMSWiFi.WifiCommandThread framing = theApp.wifi.new WifiCommandThread();
		try {
			InputStream inStream = m_socket.getInputStream();
			OutputStream outStream = m_socket.getOutputStream();
			String sCmdBuf = framing.RecvAll(inStream);
			while(sCmdBuf.length() != 0) {
				String sRetBuf = parser.ParseCommand(sCmdBuf);
				// Type 1 is text, sent with a 0 terminator; otherwise the parser's byte array
				// already carries its own length header and goes out as is.
				if(parser.GetReturnType() == 1)
					framing.send(outStream, sRetBuf, (char) 0x00);
				else
					framing.send(outStream, parser.GetByteResult());
				sCmdBuf = framing.RecvAll(inStream);
			}
			// An empty request ends the session, answered as the Wi-Fi command thread does.
			framing.send(outStream, "??", (char) 0x00);
		} catch (Exception e) {
			theApp.m_log.LogString("BT command loop: " + e.getMessage());
		}
		// Runs after a normal end and after a swallowed exception alike, clearing the activity
		// text for this session.
		parser.ExitParser();
	}

	public void stop() {
		try {
			// Closing from another thread makes a read blocked in CommandLoop throw, which ends
			// the loop through its catch.
			m_socket.close();
		} catch (Exception e) {
		}
	}
}
