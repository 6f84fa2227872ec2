/*
 * Command-line desktop end of the link that frames commands, reads replies and polls GetEvent,
 * driven by lines typed on standard input.
 */
package com.fenvalix.stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the desktop program that the phone app links to, which can't be had here. It
 * follows ../shared/PROTOCOL.md: over Wi-Fi it answers the phone's UDP hello only for its own
 * connection code, over USB it goes straight to 127.0.0.1:21654. Then it sends each line typed on
 * its input as a command and prints the reply (a byte reply as its length), and asks GetEvent when
 * no line has come for 5 seconds. The end of its input ends the session. Over Bluetooth the app's
 * start runs the same session on the desktop's end of the RFCOMM link.
 *
 * java stubs/com/fenvalix/stubs/Desktop.java wifi CODE | usb
 */
public class Desktop {
	public static final int COMMAND_PORT = 21654;
	public static final int HELLO_PORT = 21754;
	private static final String END = new String("end of input");

	public static void main(String[] args) throws Exception {
		String sPhone = "127.0.0.1";
		if(args[0].equals("wifi")) {
			sPhone = AnswerHello(args[1]);
			System.out.println("Hello from the phone at " + sPhone);
		}
		Socket link = Connect(sPhone, COMMAND_PORT, 60000);
		System.out.println("Connected");
		Session(link.getInputStream(), link.getOutputStream());
		link.close();
	}

	/**
	 * Sends each line of the input as a command and prints the reply, asks GetEvent after 5 s
	 * without a line, and ends the session at the end of the input.
	 */
	public static void Session(InputStream inStream, OutputStream outStream) throws Exception {
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					for(String sLine = in.readLine(); sLine != null; sLine = in.readLine())
						lines.add(sLine);
				} catch (IOException e) {
				}
				lines.add(END);
			}
		};
		reader.setDaemon(true);
		reader.start();

		for(String sLine = lines.poll(5, TimeUnit.SECONDS); sLine != END; sLine = lines.poll(5, TimeUnit.SECONDS)) {
			if(sLine == null) {
				String sEvent = Text(Request(inStream, outStream, "GetEvent"));
				if(sEvent.length() > 0)
					System.out.println("Event: " + sEvent);
			} else if(sLine.length() > 0) {
				byte[] reply = Request(inStream, outStream, sLine);
				System.out.println(sLine.startsWith("GetImage") && reply.length > 0 ? reply.length + " bytes" : Text(reply));
			}
		}
		Request(inStream, outStream, "");
	}

	/**
	 * Waits for the phone's UDP hello with this connection code, then connects back to the
	 * phone's accept port and writes 7 bytes. Returns the phone's address.
	 */
	public static String AnswerHello(String sCode) throws Exception {
		DatagramSocket udp = new DatagramSocket(HELLO_PORT);
		try {
			while(true) {
				DatagramPacket packet = new DatagramPacket(new byte[256], 256);
				udp.receive(packet);
				String sHello = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_16LE);
				if(sHello.equals("SCC" + sCode)) {
					String sPhone = packet.getAddress().getHostAddress();
					Socket accept = Connect(sPhone, HELLO_PORT, 10000);
					accept.getOutputStream().write(new byte[7]);
					accept.close();
					return sPhone;
				}
			}
		} finally {
			udp.close();
		}
	}

	/**
	 * Tries again every 200 ms until the phone listens.
	 */
	public static Socket Connect(String sHost, int nPort, long nTimeoutMs) throws Exception {
		long nEnd = System.currentTimeMillis() + nTimeoutMs;
		while(true) {
			try {
				return new Socket(sHost, nPort);
			} catch (IOException e) {
				if(System.currentTimeMillis() > nEnd)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	/**
	 * Sends one framed command and returns the reply's bytes after its length header. An empty
	 * command ends the session.
	 */
	public static byte[] Request(InputStream inStream, OutputStream outStream, String sCommand) throws IOException {
		byte[] text = sCommand.getBytes(StandardCharsets.UTF_16LE);
		byte[] request = new byte[text.length + 8];
		System.arraycopy(String.format("0%07d", request.length).getBytes(StandardCharsets.US_ASCII), 0, request, 0, 8);
		System.arraycopy(text, 0, request, 8, text.length);
		outStream.write(request);
		DataInputStream in = new DataInputStream(inStream);
		byte[] header = new byte[8];
		in.readFully(header);
		byte[] reply = new byte[Integer.parseInt(new String(header, StandardCharsets.US_ASCII)) - 8];
		in.readFully(reply);
		return reply;
	}

	public static byte[] Request(Socket link, String sCommand) throws IOException {
		return Request(link.getInputStream(), link.getOutputStream(), sCommand);
	}

	public static String Text(byte[] reply) {
		return new String(reply, StandardCharsets.UTF_16LE);
	}
}
