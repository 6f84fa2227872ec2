/*
 * Opens a WiFi link with a desktop peer and serves commands over it. SendUDP announces the
 * connection code as UTF-16LE datagrams to each listed address, or to broadcast. It then starts an
 * AcceptThread that waits for one TCP connection on DEFAULT_PORT2 and reports the result. sink
 * starts a WifiCommandThread that accepts one TCP client on DEFAULT_PORT1, reads length-prefixed
 * frames, hands each to the shared CommandParser and writes back either a framed UTF-16LE string
 * or raw bytes. Both threads report through setState, and StopAll unblocks and stops both threads.
 */
package com.fenvalix;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class SMSWiFi {
	/**
	 * Shared by the command thread, which gives it m_context through setContext before any command
	 * is parsed.
	 */
	CommandParser parser = new CommandParser();
	WifiCommandThread m_tCommandThread;
	AcceptThread m_tAcceptThread;

	public static final int STATE_NONE = 0;       // we're doing nothing
	public static final int STATE_LISTEN = 1;     // now listening for incoming connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
	public static final int STATE_CONNECTED = 3;  // now connected to a remote device		

	/**
	 * -1 matches no STATE_ constant, so the first setState call always posts a message.
	 */
	int m_nLastState = -1;

	Context m_context;

	final int DEFAULT_PORT1 = 21654;
	final int DEFAULT_PORT2 = 21754;
	final int HEADER_SIZE = 8;

	/**
	 * Posts WIFI_STATE_CHANGE with the state as arg1, only on a change and only to the handler
	 * that matches theApp.m_nConnectedWith. m_nLastState is updated only after posting succeeds,
	 * so after an exception the same state is posted again on the next call.
	 */
	private void setState(int state) {
		if (state != m_nLastState) {
			try {
				if(theApp.m_msgHandler != null && theApp.m_nConnectedWith == theApp.CONNECTED_MAIN) {
					theApp.m_log.LogString(String.format("setState m_msgHandler: %d", state));
					theApp.m_msgHandler.obtainMessage(theApp.WIFI_STATE_CHANGE, state, -1).sendToTarget();
				}
				if(theApp.m_msgHandlerWidget != null && theApp.m_nConnectedWith == theApp.CONNECTED_WIDGET) {
					theApp.m_log.LogString(String.format("setState m_msgHandlerWidget: %d", state));
					theApp.m_msgHandlerWidget.obtainMessage(theApp.WIFI_STATE_CHANGE, state, -1).sendToTarget();
				}
				if(theApp.m_msgHandlerRepeat != null && theApp.m_nConnectedWith == theApp.CONNECTED_REPEAT) {
					theApp.m_log.LogString(String.format("setState m_msgHandlerRepeat: %d", state));
					theApp.m_msgHandlerRepeat.obtainMessage(theApp.WIFI_STATE_CHANGE, state, -1).sendToTarget();
				}
				m_nLastState = state;
			}
			catch (Exception e) {}
        }
	}
	
	static String ExtractPart(String sSource, int nPart) {
		String sWrk = sSource;

		try {
			for(int ix = 0; ix < nPart; ix++) {
				int jx = sWrk.indexOf(',');
				if(jx < 0)
					return "";
				sWrk = sWrk.substring(jx+1);
			}

			if(sWrk.length() > 0) {
				int jx = sWrk.indexOf(',');
				if(jx >= 0) 
					sWrk = sWrk.substring(0, jx);
			}
		}
		catch (Exception e) {
			theApp.m_log.LogString("ExtractPart: " + e.getMessage());
			
		}
		return sWrk;
	}
	
	public boolean SendUDP(Handler handler, String sAddress) {
		
		// Replaced by the encoded connection code below; the 256-byte array is sent only if
		// encoding throws.
		byte[] buf = new byte[256];
		boolean bRet = false;
		String sConnectionCode = "SCC" + theApp.m_settings.m_sConnectionCode;
		
		setState(STATE_CONNECTING);

		try {
			buf = sConnectionCode.getBytes("UTF-16LE");
    	} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			theApp.m_log.LogString("WiFi sendUDP: " + e1.getMessage());
    	}

		// An empty list falls back to the limited broadcast address, so any peer on the local
		// network can hear the announcement.
		if(sAddress.length() == 0)
			sAddress = "255.255.255.255"; // broadcast

    	try {
			// The whole address list is sent three times, each datagram from a fresh socket; a
			// failure for one address is logged and the loop moves on.
			for(int jx = 0; jx < 3; jx++) {
				int ix = 0;
				String sInetAddr = ExtractPart(sAddress, ix);
				ix++;
				while(sInetAddr.length() > 0) {
					theApp.m_log.LogString("WiFi SendUDP to: "+sInetAddr);
		    		try {
						InetAddress address = InetAddress.getByName(sInetAddr);
						DatagramSocket socket = new DatagramSocket();
						DatagramPacket packet = new DatagramPacket(buf, buf.length, address, DEFAULT_PORT2);
						 
						socket.send(packet);
						socket.close();
		    		}
		    		catch (Exception e) {
						theApp.m_log.LogString("WiFi SendUDP loop: " + e.getMessage());
		    		}
					sInetAddr = ExtractPart(sAddress, ix);
					ix++;
				}
			}
			// The listener starts only after all datagrams are sent, and waits over TCP on the
			// same port number the datagrams went to.
			m_tAcceptThread = new AcceptThread(handler);
			m_tAcceptThread.start();
			bRet = true;
    	} catch (Exception e) {
			e.printStackTrace();
			theApp.m_log.LogString("WiFi SendUDP (2): " + e.getMessage());
    	}
		return bRet;
	}

	/**
	 * Waits for a single connection, reads up to 7 bytes from it and discards them. It then posts
	 * STATE_CONNECTED, or STATE_NONE if opening, accepting or reading throws.
	 */
	private class AcceptThread extends Thread {
	    ServerSocket myServ;
	    
		public AcceptThread(Handler handler) {
		}
		 
        @Override
        public void run() {
        	int nRet = STATE_CONNECTED;
        	byte [] b = new byte [10];
        	  try {
				myServ = new ServerSocket(DEFAULT_PORT2);
				Socket aConnection = myServ.accept(); // wait
				aConnection.getInputStream().read(b, 0, 7); // Empty
        	} catch (IOException e) {
        		e.printStackTrace();
				theApp.m_log.LogString("WiFi accept: " + e.getMessage());
        		nRet = STATE_NONE;
        	}
        	theApp.m_log.LogString(String.format("WiFi retur %d", nRet));
        	setState(nRet);
        }
        
        /**
         * Closing the server socket makes a blocked accept throw, so run ends by posting
         * STATE_NONE.
         */
        public void Cancel() {
        	try {
        		myServ.close();
        	} 
        	catch (IOException e) {
        	}
        }
    }
    
	class WifiCommandThread extends Thread {

	    ServerSocket myServ;
		Socket aConnection;
	    
		public WifiCommandThread(Main top, Handler handler) {
		}

		public WifiCommandThread() {
		}

		/**
		 * Each close has its own try, so a missing or failed socket does not stop the other from
		 * being closed; closing them unblocks a waiting accept or read in run.
		 */
		public void Cancel() {
        	try {
        		aConnection.close();
        	} 
        	catch (Exception e) {
        	}
        	try {
        		myServ.close();
        	} 
        	catch (Exception e) {
        	}
		}

	    public boolean send(OutputStream OutStream, byte[] outbuf)
	    {
			try {
				OutStream.write(outbuf, 0, outbuf.length);
				OutStream.flush();
				return true; // Success
		    } catch (IOException e) {
				theApp.m_log.LogString("WiFi send: " + e.getMessage());
		    	return false;
		    }
	    }
	    
	    /**
	     * Frame is an 8-digit ASCII decimal total length, header included, followed by the string
	     * in UTF-16LE. Example: "OK" has 4 body bytes, so the total is 12, aux is "000000012",
	     * scode is "00000012" and 12 bytes are written.
	     */
	    public boolean send(OutputStream OutStream, String outgoing, char firstByte)
	    {
	    	try {
				String aux = "0000000"+String.valueOf((outgoing.length()*2)+HEADER_SIZE);
				String scode = aux.substring(aux.length() - HEADER_SIZE);
				byte[] out1 = scode.getBytes();
				byte[] out2 = outgoing.getBytes("UTF-16LE");

				byte[] outbuf = new byte[(outgoing.length()*2)+HEADER_SIZE];
				int ii;
				for(ii = 0; ii < out1.length; ii++) {
					outbuf[ii] = out1[ii];
				}
				for(int jj = 0; jj < out2.length; jj++, ii++) {
					outbuf[ii] = out2[jj];
				}
				
				try {
					OutStream.write(outbuf, 0, outbuf.length);
					OutStream.flush();
					return true; // Success
			    } catch (IOException e) {
					theApp.m_log.LogString("WiFi send: " + e.getMessage());
			    	return false;
			    }
				
	    	}
		    catch(Exception e) {
				theApp.m_log.LogString("WiFi send: " + e.getMessage());
		    	
		    }
	        return false;
	    }

	    /**
	     * Returns 0 for any text Integer.parseInt rejects, which RecvAll then treats as an empty
	     * frame.
	     */
	    private int atoi(String str) {
	    	int ix = 0;
	    	try {
	    		ix = Integer.parseInt(str);
	    	}
	    	catch (NumberFormatException e){
	    	}
	    	return ix;
	    }
	    
	    /**
	     * Reads one frame in the layout the string send writes and returns its body decoded from
	     * UTF-16LE. Returns "" when the header is unusable or an IOException occurs.
	     */
	    String RecvAll(InputStream stream)
	    {
	    	String sRetBuf = "";
	    	int iLen;
	    	
    		final int nBufLen = 4000; // Could be bigger (known ?)
    		try {
				BufferedInputStream buffStream = new BufferedInputStream(stream); 

				byte[] btStream = new byte[nBufLen];
				String strBlock = "";
		    	// Get header with all bytes in it
    			iLen = buffStream.read(btStream, 0, HEADER_SIZE); // size specified in first 7 bytes FIRST TIME
    			if(iLen != 0) {
    				// Digits come from header positions 1 to 7. Example: "00000012" gives
    				// "0000012", so 12 and 4 body bytes. At end of stream read returns -1, the
    				// buffer stays zeroed, parsing fails and "" is returned.
    				int iPacketSize = atoi(new String(btStream).substring(1, HEADER_SIZE));

    				// A size of 8 or less, including the 0 from atoi, leaves no body, so no zero
    				// or negative-length array is allocated.
    				if(iPacketSize <= HEADER_SIZE)
    					return "";

    				byte[] btStream1 = new byte[iPacketSize - HEADER_SIZE];
    				// The body may arrive in several segments, so it is read until it is whole.
    				new DataInputStream(buffStream).readFully(btStream1, 0, iPacketSize - HEADER_SIZE);
					strBlock = new String(btStream1, "UTF-16LE");
					sRetBuf += strBlock;
    			}
			} catch (IOException e) {
				theApp.m_log.LogString("WiFi RecvAll: " + e.getMessage());
				sRetBuf = "";
			}
    		return sRetBuf;
	    }
	    
        @Override
        public void run() {
    		// Any nonzero value ends the command loop.
    		int nRet = 0;
    		
			parser.setContext(m_context);
			
        	try {
    			theApp.m_log.LogString("För accept");
    			// Stays true while blocked in accept, and is cleared once a client connects or the
    			// thread fails.
    			theApp.m_bAcceptWaiting = true;
    			
    			theApp.m_liLastCommand = System.currentTimeMillis();
    			myServ = new ServerSocket(DEFAULT_PORT1);
    			aConnection = myServ.accept(); // wait
    			theApp.m_bAcceptWaiting = false;
    			
    			try {
    				// Disabling Nagle's algorithm sends each small reply at once instead of
    				// coalescing it; a failure is only logged.
    				aConnection.setTcpNoDelay(true);
    			}
    			catch(SocketException e) {
    				theApp.m_log.LogString("WiFi TCP DELAY ERROR "+e.getMessage());
    			}
    			
    			if(theApp.m_nConnectionType == theApp.CONNECTED_USB) {
        			setState(STATE_CONNECTED);
    			}

        		// Each round reads one frame, parses it and writes one reply. An empty frame is
        		// answered with "??" and sets nRet to 99, which ends the loop after that reply.
        		while(nRet == 0) {
	        		// Read input and send it down command parser/executer
		    		InputStream stream = aConnection.getInputStream();

		    		String sRetBuf;
		    		String sCmdBuf = RecvAll(stream);

		    		if(sCmdBuf.length() != 0)
		    			sRetBuf = parser.ParseCommand(sCmdBuf);
		    		else {
	    				sRetBuf = "??";
	    				nRet = 99;
		    		}
		    		
		    		OutputStream outStream = aConnection.getOutputStream();
		    		// Return type 1 means a text reply framed by the string send; any other value
		    		// sends GetByteResult as is, with no length header.
		    		if(parser.GetReturnType() == 1) {
		    			send(outStream, sRetBuf, (char) 0x00);
		    		}
		    		else {
		    			send(outStream, parser.GetByteResult());
		    		}
        		} 
        		// Runs only when the loop ends normally; an IOException skips it, but both paths
        		// post STATE_NONE.
        		parser.ExitParser();
			} catch (IOException e) {
    			e.printStackTrace();
    			theApp.m_bAcceptWaiting = false;
				theApp.m_log.LogString("WiFi exception run: " + e.getMessage());
			}
        	setState(STATE_NONE);
        }
    }

	/**
	 * Cancel runs before stop so sockets close and blocking calls return. Each thread has its own
	 * try, so a null thread does not keep the other from being stopped.
	 */
	public void StopAll() {
    	try {
	   		m_tAcceptThread.Cancel();
    		m_tAcceptThread.stop();
    		m_tAcceptThread = null;
    	}
    	catch (Exception e) {
    	}
    	try {
    		m_tCommandThread.Cancel();
    		m_tCommandThread.stop();
    		m_tCommandThread = null;
    	}
    	catch (Exception e) {
    	}
	}
	
	/**
	 * m_context is stored before start because run passes it to the parser.
	 */
	public void sink(Context context) {
		m_context = context;
		m_tCommandThread = new WifiCommandThread();
		m_tCommandThread.start();
	}


}
