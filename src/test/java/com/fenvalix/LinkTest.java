/*
 * Runs whole sessions against a desktop-side helper over local sockets: Wi-Fi and USB connects,
 * the timeout without a desktop, split requests, texts sent from the desktop, queued events and
 * the idle cutoff.
 */
package com.fenvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvalix.stubs.Desktop;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.FutureTask;

/**
 * The desktop link over Wi-Fi and USB, with the desktop's part played by its stand-in.
 */
public class LinkTest extends AppTestBase {

	@Test
	public void wifiConnectReachesConnectedAndAnswers() throws Exception {
		theApp.m_settings.m_sConnectionCode = "12345";
		theApp.m_settings.m_sWifiAddress = "127.0.0.1";
		Main main = StartMain();
		// The desktop side first answers the app's hello with the matching code, then opens the
		// command link.
		FutureTask<Socket> desktop = StartDesktop(() -> {
			Desktop.AnswerHello("12345");
			return Desktop.Connect("127.0.0.1", Desktop.COMMAND_PORT, 15000);
		});
		Tap(main, 1);
		Socket link = Await(desktop);
		assertEquals("Connected", Status(main));
		// Hello is not a command, so the parser's fallback answers ERROR,Hello.
		assertEquals("ERROR,Hello", Desktop.Text(Desktop.Request(link, "Hello")));
		// A first successful connection clears the never-connected flag.
		assertFalse(theApp.m_settings.m_bNotBeenConnected);
	}

	@Test
	public void usbConnectReachesConnectedAndAnswers() throws Exception {
		Main main = StartMain();
		Socket link = ConnectUsb(main);
		assertEquals("Connected", Status(main));
		assertEquals("", Desktop.Text(Desktop.Request(link, "GetEvent")));
	}

	@Test
	public void noDesktopTimesOutAfterEightSeconds() {
		Main main = StartMain();
		Tap(main, 2);
		// Still connecting after 7 s but failed by 9 s brackets the connect timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals("Connecting...", Status(main));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Disconnected", Status(main));
		assertEquals("Failed to connect to desktop. Please make sure SMS Control Center is running on the desktop.", LastMessage());
	}

	@Test
	public void commandArrivingInTwoSegmentsIsReadWhole() throws Exception {
		Main main = StartMain();
		Socket link = ConnectUsb(main);
		byte[] command = "GetEvent".getBytes(StandardCharsets.UTF_16LE);
		OutputStream out = link.getOutputStream();
		// "GetEvent" in UTF-16LE is 16 bytes, so the header reads 00000024: 8 header bytes plus
		// the text.
		out.write(String.format("0%07d", command.length + 8).getBytes(StandardCharsets.US_ASCII));
		out.write(command, 0, 8);
		out.flush();
		// The pause makes the first 8 text bytes arrive alone, so the reader has to wait for the
		// other 8.
		Thread.sleep(300);
		out.write(command, 8, command.length - 8);
		byte[] header = new byte[8];
		new DataInputStream(link.getInputStream()).readFully(header);
		// An empty event reply is only the 8-byte header, and a second request still parses, so
		// the framing stayed aligned.
		assertEquals("00000008", new String(header, StandardCharsets.US_ASCII));
		assertEquals("", Desktop.Text(Desktop.Request(link, "GetEvent")));
	}

	@Test
	public void wifiWithoutConnectionCodeAsksForIt() {
		Main main = StartMain();
		Tap(main, 1);
		// Without a connection code the tap stops at a message and never starts connecting.
		assertEquals("Please enter a connection code in preferences.", LastMessage());
		assertEquals(0, theApp.m_nConnectionStatus);
	}

	@Test
	public void setTextChangesMainScreenRowAndIsSaved() throws Exception {
		Main main = StartMain();
		Socket link = ConnectUsb(main);
		// Row 1's title is app string 30001; the comma after Wi-Fi stays in the stored text.
		assertEquals("OK", Desktop.Text(Desktop.Request(link, "SetText,30001,Wi-Fi, fast")));
		ListView list = main.getListView();
		RunUntil(() -> RowTitle(list, 1).equals("Wi-Fi, fast"));
		assertEquals("Wi-Fi, fast", RowTitle(list, 1));
		Settings saved = new Settings();
		// A new Settings loading the saved texts shows the change reached storage, not just
		// memory.
		saved.LoadTexts(m_app);
		assertEquals("Wi-Fi, fast", saved.GetAppString(30001, ""));
	}

	private static String RowTitle(ListView list, int nRow) {
		return ((TextView) list.getAdapter().getView(nRow, null, list).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void getEventGivesOldestFirstThenEmptyText() {
		theApp.m_queue.add(SmsQueue.EVENT_SMS, "5551234", "Ann", "Hi, there");
		theApp.m_queue.add(SmsQueue.EVENT_CALL, "5556789", "5556789", "Incoming call");
		CommandParser parser = new CommandParser();
		// Event type 1 is the SMS and 2 the call, returned oldest first.
		assertEquals("1,5551234,Ann,Hi, there", parser.ParseCommand("GetEvent"));
		assertEquals("2,5556789,5556789,Incoming call", parser.ParseCommand("GetEvent"));
		assertEquals("", parser.ParseCommand("GetEvent"));
	}

	@Test
	public void idleLinkIsEndedAfterThirtySeconds() throws Exception {
		Main main = StartMain();
		ConnectUsb(main);
		// Pushing the last command 31 s back makes the link look idle past the 30 s limit.
		theApp.m_liLastCommand = System.currentTimeMillis() - 31000;
		RunUntil(() -> Status(main).equals("Disconnected"));
		assertEquals("Disconnected", Status(main));
		// Ending the idle link also stops the service.
		assertFalse(theApp.m_bServiceStarted);
	}
}
