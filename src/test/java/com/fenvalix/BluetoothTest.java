/*
 * Runs the Bluetooth path from the main screen: pick the paired desktop in the device list, then
 * check that the connection either serves a request or reports why it failed.
 */
package com.fenvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;

import com.fenvalix.stubs.Desktop;
import com.fenvalix.stubs.Launcher;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;

/**
 * Connecting over Bluetooth, with Robolectric's socket pipes standing for the desktop's end.
 */
public class BluetoothTest extends AppTestBase {
	BluetoothSocket m_socket;

	@Before
	public void pairDesktop() throws IOException {
		// A fresh pairing per test, whose socket the test uses as the desktop's end of the link.
		m_socket = Launcher.PairDesktop();
	}

	/**
	 * Taps the Bluetooth row and picks the paired desktop from the device list.
	 */
	private Main PickDesktop() {
		Main main = StartMain();
		Tap(main, 0);
		// Tapping row 0 opens the device list; the pick must end it with RESULT_OK for the connect
		// to start.
		DeviceListActivity list = Launcher.PickDevice(main);
		assertNotNull(list);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		return main;
	}

	@Test
	public void pickedDeviceConnectsAndAnswersCommands() throws Exception {
		Main main = PickDesktop();
		RunUntil(() -> Status(main).equals("Connected"));
		assertEquals("Connected", Status(main));
		byte[] reply = Desktop.Request(shadowOf(m_socket).getOutputStreamSink(), shadowOf(m_socket).getInputStreamFeeder(), "GetEvent");
		assertEquals("", Desktop.Text(reply));
		// The activity text stays set while the session runs, since only ExitParser clears it.
		assertEquals("Waiting for events", theApp.getActivityInfo());
	}

	@Test
	public void failedConnectShowsWhy() throws Exception {
		m_socket.close();
		// The connect attempt now throws, so BluetoothService posts -1 with the exception's own
		// message.
		shadowOf(m_socket).setConnectException(new IOException("Desktop not found"));
		Main main = PickDesktop();
		RunUntil(() -> LastMessage().length() > 0);
		// The alert appends that message to the fixed failure text.
		assertEquals("Connection to desktop failed. Please check that SMS Control Center is running on the desktop. Desktop not found", LastMessage());
		assertEquals("Disconnected", Status(main));
	}
}
