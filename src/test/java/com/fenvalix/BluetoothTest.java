package com.fenvalix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import com.fenvalix.stubs.Desktop;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

/**
 * Connecting over Bluetooth, with Robolectric's socket pipes standing for the desktop's end.
 */
public class BluetoothTest extends AppTestBase {
	BluetoothDevice m_desktop;
	BluetoothSocket m_socket;

	@Before
	public void pairDesktop() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		m_desktop = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(Collections.singleton(m_desktop));
		m_socket = m_desktop.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/**
	 * Taps the Bluetooth row and picks the paired desktop from the device list.
	 */
	private Main PickDesktop() {
		Main main = StartMain();
		Tap(main, 0);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
		shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		return main;
	}

	@Test
	public void pickedDeviceConnectsAndAnswersCommands() throws Exception {
		Main main = PickDesktop();
		RunUntil(() -> Status(main).equals("Connected"));
		assertEquals("Connected", Status(main));
		byte[] reply = Desktop.Request(shadowOf(m_socket).getOutputStreamSink(), shadowOf(m_socket).getInputStreamFeeder(), "GetEvent");
		assertEquals("", Desktop.Text(reply));
		assertEquals("Waiting for events", theApp.getActivityInfo());
	}

	@Test
	public void failedConnectShowsWhy() throws Exception {
		m_socket.close();
		shadowOf(m_socket).setConnectException(new IOException("Desktop not found"));
		Main main = PickDesktop();
		RunUntil(() -> LastMessage().length() > 0);
		assertEquals("Connection to desktop failed. Please check that SMS Control Center is running on the desktop. Desktop not found", LastMessage());
		assertEquals("Disconnected", Status(main));
	}
}
