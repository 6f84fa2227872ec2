/*
 * Drives the main screen that links the phone to a desktop program over Bluetooth, WiFi or USB. A
 * six-row list and an options menu let the user connect, open preferences or about, or disconnect
 * and exit. Connection state lives in static fields of theApp, which this activity reads and
 * writes. A Handler installed on theApp in onStart turns messages from the connection code into
 * status-label and icon changes. A connect request runs MenuSelect, then StartAds, then
 * StartAfterAds, which is sometimes reached from onActivityResult after another activity returns.
 * The CheckWifi poll gives WiFi and USB attempts a timeout, and StartOrStopRepeat manages a
 * repeating alarm broadcast to RepeatConnectEvent.
 */
package com.fenvalix;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Vector;

    /**
     * A ListActivity, so the android.R.id.list view in R.layout.main is the list whose row clicks
     * arrive in onListItemClick by position.
     */
    public class Main extends ListActivity {

	    // Intent request codes
	    private static final int REQUEST_CONNECT_DEVICE = 1;
	    /**
	     * Request codes must stay distinct from each other and from those below, because
	     * onActivityResult tells results apart by request code alone.
	     */
	    private static final int REQUEST_ENABLE_BT = 2;
	    
        /**
         * Set by HandleInetChange when internet access is missing. onPrepareOptionsMenu then
         * disables all three connect items.
         */
        boolean m_bDisableAll = false;
        boolean m_bMsgShown = false;
        /**
         * True while a MsgBox dialog is open. The dialog's OK and cancel listeners clear it, and
         * MsgBox shows nothing while it is set.
         */
        boolean m_bShowMsg = false;
        boolean m_bInitAdFlag = false;
        
        
        /**
         * Reset to 0 on each WiFi selection. CheckWifi increments it on every tick while in
         * WIFI_TEST_ENABLE mode.
         */
        int m_nEnableWifi = 0;
        /**
         * Mode for CheckWifi: WIFI_TEST_ENABLE or WIFI_TEST_CONNECT. Any other value, such as the
         * initial 0, makes a tick do nothing.
         */
        int m_nWifiTest = 0;
        /**
         * Number of one-second CheckWifi ticks taken by the current connect attempt. It is
         * compared against WIFI_TIMEOUT.
         */
        int m_nConnectWifi = 0;
        private static final int WIFI_TEST_ENABLE = 1;
        private static final int WIFI_TEST_CONNECT = 2;
        /**
         * The counter starts at 0 and the first check is posted after 1000 ms. The tick that
         * raises it to 8 is no longer below the limit, so an attempt is abandoned about eight
         * seconds after it starts.
         */
        private static final int WIFI_TIMEOUT = 8;
        /**
         * Created when the activity is constructed, so its posts, including CheckWifi, run on the
         * activity's main thread and may touch views.
         */
        private Handler m_handlerWifiTimer = new Handler();
        private Handler m_handlerReconnectTimer = new Handler();
        
        /**
         * Request codes for the child activities started from this screen. Only the preferences
         * and donate codes have a case in onActivityResult.
         */
        private static final int REQUEST_CODE_PREFERENCES = 100;
        private static final int REQUEST_CODE_STARTDLG = 101;
        private static final int REQUEST_CODE_STARTDONATE = 102;
        private static final int REQUEST_CODE_ABOUT = 103;       
        
	    ListView myList; 
	    TextView labelStatus;
	  	private LayoutInflater mInflater;
	  	/**
	  	 * Filled in by onCreateDialog each time the system builds a dialog.
	  	 */
	  	public ProgressDialog m_progress;

	    ImageView imageConn;
	    ImageView imageDisConn;
        
        /**
         * Rows currently shown in the list. UpdateTexts replaces this vector each time it runs.
         */
        private Vector<RowData> data;
        RowData   rd;
        int       m_nAddCount;

        /**
         * Row order here fixes the positions handled in onListItemClick. It must line up with
         * detail, imgid and textid, which are indexed by the same row number.
         */
        static final String[] title = new String[] {
            "Connect Bluetooth", "Connect WiFi", "Connect USB", "Preferences", "About", "Exit"
          };

        /**
         * Default detail texts, in the same row order as title.
         */
        static final String[] detail = new String[] {
            "Connect to PC with Bluetooth", "Connect to PC with WiFi","Connect to PC with a USB-cable","Select different settings","About this app","Disconnect and exit SMS Control Center"
          };

	    /** Called when the activity is first created. */
        @Override
	    public void onCreate(Bundle savedInstanceState) {	    
	        // The layout must be set before the findViewById lookups below, or they would return
	        // null.
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.main);
	        myList = (ListView) findViewById(android.R.id.list);
	        labelStatus = (TextView) findViewById(R.id.labelStatus);
	        imageConn = (ImageView) findViewById(R.id.ImageConnected);
	        imageDisConn = (ImageView) findViewById(R.id.ImageDisconnected);
           	mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        theApp.m_activity = this;
	        // With the saved-address option on, the stored Bluetooth address is reused, so
	        // InitializeBluetoothSession can skip the device picker.
	        if( theApp.m_settings.m_bUseAddress )
	        	theApp.m_btAddress = theApp.m_settings.m_sBtAddress;
	        // Builds the list rows. It needs myList, so it must run after the lookups above.
	        UpdateTexts();
            // Passing false re-arms the reconnect alarm from the current settings, when the checks
            // in StartOrStopRepeat allow it.
            StartOrStopRepeat(false,"");
	    }

	    @Override
	    public void onPause() {
	    	theApp.m_log.LogString("onPasue");
	        super.onPause();
	    }
	    
	    /**
	     * Does nothing unless theApp.m_bLicenseKeyExist is set. Otherwise it cancels any pending
	     * reconnect alarm and schedules a new one, unless bFourceExit is true, the interval is
	     * zero or less, or no reconnect target (WiFi, USB or a Bluetooth address) is configured.
	     */
	    private void StartOrStopRepeat(boolean bFourceExit,String strDbg){
	    	if(!theApp.m_bLicenseKeyExist)
	    		return;
	    	Intent intent = new Intent(this, RepeatConnectEvent.class); 
	    	// The intent and request code 0 are the same on every call, so the PendingIntent
	    	// matches the one scheduled earlier and am.cancel removes that alarm.
	    	PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0); 
			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			try
			{	
				// Cleared before the cancel, so the flag reads false even if cancel throws.
				theApp.m_bReconnectStarted = false;
				am.cancel(sender); 
			}
			catch (Exception e)
			{
			}
            if(    ( bFourceExit )
        		|| ( theApp.m_settings.m_nReconnectElapse<=0 )
        		|| ( !theApp.m_settings.m_bReconnectWiFi && !theApp.m_settings.m_bReconnectUSB && theApp.m_settings.m_sBtReconnectTo.length()==0 ) )
	    		return;
	        try
			{
	    	
		    	// The first broadcast comes 15 s from now on the elapsed-realtime clock, which
		    	// keeps counting in deep sleep. The WAKEUP type wakes the device to deliver it.
		    	long firstTime = SystemClock.elapsedRealtime()+15000;// Schedule the alarm!
	    		// The interval setting is in seconds and AlarmManager wants milliseconds. For
	    		// example, the default 60 becomes 60000.
	    		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, theApp.m_settings.m_nReconnectElapse*1000, sender);
	    		Toast.makeText(this, theApp.m_settings.GetAppString(30400,"Reconnect is on"), Toast.LENGTH_LONG).show();
	    		// Set only after setRepeating returned without throwing, so the flag means an
	    		// alarm is really scheduled.
	    		theApp.m_bReconnectStarted = true;
			}
			catch (Exception e)
			{
	            theApp.m_log.LogString("StartOrStopRepeat failed:");
	            theApp.m_log.LogString(e.getMessage());
			}
	    	
	    }
	    

	    private void StartAbout(){
	        Intent intent = new Intent();
	        intent.setClass(this,AboutDlg.class);
	        startActivityForResult(intent,REQUEST_CODE_ABOUT);
	    }
	    
	    @Override

	    public void onListItemClick(ListView parent, View v, int position, long id) {

	        // position is the row index from UpdateTexts, in title order: 0 Bluetooth, 1 WiFi, 2
	        // USB, 3 preferences, 4 about, 5 exit.
	        switch(position)
	        {
	          case 0:
	        	MenuSelect(theApp.CONNECTED_BT);
	            break;
	          case 1:
	        	// Resets the enable-attempt counter before a new WiFi request, the same as the
	        	// options-menu path does.
	        	m_nEnableWifi = 0;
	        	MenuSelect(theApp.CONNECTED_WIFI);
	            break;
	          case 2:
	        	MenuSelect(theApp.CONNECTED_USB);
	            break;
	          case 3:
	        	StartSettings();
	            break;
	          case 4:
	        	StartAbout();
	            break;
	          case 5:
	        	// Exit disconnects, then cancels the reconnect alarm with a forced stop so nothing
	        	// reconnects after the activity finishes.
	        	SetDisConnected("onListItemClick");
	        	StartOrStopRepeat(true,"");
	        	finish();   
	            break;
	        }
	      }

	    @Override
	    public void onStart() {
	    	// A new Handler replaces theApp.m_msgHandler on every start, so messages sent
	    	// afterwards reach this instance's views.
	    	createUIHandler();
	    	theApp.m_inetCheck.setActivity(this);
	        //If first time ever, start Start dialog
	    	if(theApp.m_settings.m_bFirstTimeEver){
		        Intent intent = new Intent();
		        intent.setClass(this,StartDlg.class);
		        startActivityForResult(intent,REQUEST_CODE_STARTDLG);
		        theApp.m_settings.m_bFirstTimeEver = false;	
		        theApp.m_settings.WriteSettings(getBaseContext());
	    	}
	    	else
		        if( theApp.m_nConnectionStatus==theApp.CONNECTION_CONNECTED || theApp.m_nConnectionStatus==theApp.CONNECTION_CONNECTING )
		             ReflectConnectionStatus();
	        super.onStart();
	    }

	    @Override
	    public void onStop() {
	        super.onStop();     
	    }
	    
	    
        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
        	// Runs each time the menu is about to show. The titles are refreshed through
        	// GetAppString on every call, and the enabled states follow the current connection.
        	super.onPrepareOptionsMenu(menu);
        	MenuItem menuItemBT = menu.findItem(R.id.ConnectBT);
        	MenuItem menuItemWiFi = menu.findItem(R.id.ConnectWiFi);
        	MenuItem menuItemUSB = menu.findItem(R.id.ConnectUSB);
        	MenuItem menuItemPref = menu.findItem(R.id.Preferences);
        	MenuItem menuItemExit = menu.findItem(R.id.Exit);
        	menuItemBT.setTitle(theApp.m_settings.GetAppString(30000,"Connect BT"));
        	menuItemWiFi.setTitle(theApp.m_settings.GetAppString(30001,"Connect WiFi"));
        	menuItemUSB.setTitle(theApp.m_settings.GetAppString(30002,"Connect USB"));
        	menuItemPref.setTitle(theApp.m_settings.GetAppString(30003,"Preferences"));
        	menuItemExit.setTitle(theApp.m_settings.GetAppString(30004,"Exit"));
        	// With no internet access, all three connect items are off.
        	if(m_bDisableAll){
        		menuItemWiFi.setEnabled(false);
        		menuItemBT.setEnabled(false);
        		menuItemUSB.setEnabled(false);
        	}
        	else{
        		menuItemWiFi.setEnabled(true);
        		menuItemBT.setEnabled(true);
        		menuItemUSB.setEnabled(true);        		
        		// Not connected: every connect item is enabled. Connected or connecting: only the
        		// item for the active type stays on, and selecting it disconnects through
        		// MenuSelect. Any type other than WiFi or Bluetooth is treated as USB here.
        		if(theApp.m_nConnectionStatus!=theApp.CONNECTION_CONNECTED && theApp.m_nConnectionStatus!=theApp.CONNECTION_CONNECTING ){
    	        	menuItemBT.setEnabled(true);
    	        	menuItemWiFi.setEnabled(true);
    		        menuItemUSB.setEnabled(true);
    	        	}
    	        else
    	        	if(theApp.m_nConnectionType==theApp.CONNECTED_WIFI){
    		        	menuItemUSB.setEnabled(false);
    		        	menuItemBT.setEnabled(false);
    		        	}
    		        else
    		        if(theApp.m_nConnectionType==theApp.CONNECTED_BT){
    			        	menuItemUSB.setEnabled(false);
    			        	menuItemWiFi.setEnabled(false);
    		        }
    	        	else{
    		        	menuItemBT.setEnabled(false);
    		        	menuItemWiFi.setEnabled(false);
    		        }
        	}
    		return true;
        }


        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.options_menu, menu);
            return true;
        }
        
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Returns false for items not handled here, so the system can process them.
            boolean bResult = true;
            switch (item.getItemId()) {
            case R.id.ConnectBT:
            	MenuSelect(theApp.CONNECTED_BT);
                break;
            case R.id.ConnectWiFi:
            	m_nEnableWifi = 0;
	        	MenuSelect(theApp.CONNECTED_WIFI);
                break;
            case R.id.ConnectUSB:
	        	MenuSelect(theApp.CONNECTED_USB);
                break;
            case R.id.Preferences:
              	StartSettings();
                break;
            case R.id.Exit:
            	SetDisConnected("Exit");
                StartOrStopRepeat(true,"");
            	finish();
	                break;
            default:
                bResult = false;
                
            }
            return bResult;

        }
        
        
        @Override
        protected Dialog onCreateDialog(int id) {
            // The system calls this with the id passed to showDialog. Id 1 gets the ads text and
            // every other id gets the Wi-Fi text.
            m_progress = new ProgressDialog(this); 
            if(id==1)
            	m_progress.setMessage("Loading ads...");
            else
            	m_progress.setMessage("Enabling Wi-Fi...");
            m_progress.setIndeterminate(true);
            return m_progress;
        }

        /**
         * Disable the connect actions while there is no internet access
         */
        private void HandleInetChange(){
            // Reached from the INET_ACCESS_CHANGE message. Both flags follow the current access
            // state, and the menu reads m_bDisableAll the next time it opens.
            if(!theApp.m_generic.InternetAccess(this)){
            	m_bMsgShown = true;
            	m_bDisableAll = true;
            }
            else{
            	m_bMsgShown = false;
            	m_bDisableAll = false;
            }
        }
        
		/**
		 * Caches each child view of a row on first access, so a recycled row does not repeat its
		 * findViewById lookups.
		 */
		private class ViewHolder{
			private TextView title     = null;
			private TextView detail    = null;
			private ImageView image    = null;
			private View mRow          = null;
			public ViewHolder(View row){
				mRow = row;
			}
			public TextView gettitle(){
				if(title==null){
					title = (TextView)mRow.findViewById(R.id.title);
				}
				return title;
			}
			public TextView getdetail(){
				if(detail==null){
					detail = (TextView)mRow.findViewById(R.id.detail);
				}
				return detail;
			}

			public ImageView getImage(){
				if(image==null){
					image = (ImageView)mRow.findViewById(R.id.img);
				}
				return image;
			}
		}
		
		private class CustomAdapter extends ArrayAdapter<RowData>{

			public CustomAdapter(Context context, int resource,
					int textViewResourceId, List<RowData> objects) {
				super(context, resource, textViewResourceId, objects);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				 RowData rowData = getItem(position);
				 
				 ViewHolder holder = null;
				 TextView title = null;
                 TextView detail= null;
                 ImageView image = null;		 
                 
				 // A row is inflated only when the list offers no recycled view. A recycled view
				 // already carries its ViewHolder as its tag.
				 if(convertView == null){
					 convertView = mInflater.inflate(R.layout.list,null);
					 holder = new ViewHolder(convertView);
					 convertView.setTag(holder);
				 }
				 holder = (ViewHolder)convertView.getTag();
                 title = holder.gettitle();
				 title.setText(rowData.mTitle);
				 detail = holder.getdetail();
				 detail.setText(rowData.mDetail);
				 image = holder.getImage();
				 // mId is the row index, so it picks the matching icon in imgid. Valid ids are
				 // therefore 0 to 5.
				 image.setImageResource(imgid[rowData.mId]);
				 return convertView;
			}
		}
		
		/**
		 * One list row. mId is its position in the title array and also selects its icon.
		 */
		private class RowData{
			protected int mId;
			protected String mTitle;
			protected String mDetail;
					
			RowData(int id,String title,String detail){
				mId = id;
				mTitle = title;
				mDetail = detail;
			}
			@Override
			public String toString() {
				return mId+" "+mTitle+" "+mDetail;
			}
		}
		/**
		 * Icons in row order, matching the title array.
		 */
		private Integer[] imgid={	R.drawable.bluetooth2,R.drawable.wifi2,R.drawable.usb2,
				R.drawable.pref,R.drawable.about,R.drawable.exit2
		};
	
		/**
		 * String keys for the row titles, in row order. The detail key is the title key plus 100:
		 * row 4 (About) uses 30005 for its title and 30105 for its detail. The exit row uses
		 * 30004, the same key as the Exit menu title.
		 */
		private Integer[] textid={30000,30001,30002,30003,30005,30004};
		
	    MMS m_mms = new MMS();

        /**
         * Start the connection of the selected type, or disconnect if already connected
         */
        private void StartAfterAds(){
        	// Works as a toggle: if a link is up or being made, it disconnects instead of starting
        	// a new one.
        	if(theApp.m_nConnectionStatus==theApp.CONNECTION_CONNECTED || theApp.m_nConnectionStatus==theApp.CONNECTION_CONNECTING){
	        	SetDisConnected("StartAfterAds");
	        	return;
	        }
	        if(theApp.m_nConnectionType==theApp.CONNECTED_BT){
	        	// The adapter is fetched lazily and kept in theApp. A null result means the device
	        	// has no Bluetooth.
	        	if(theApp.m_bluetoothAdapter==null){
	        		theApp.m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        		if(theApp.m_bluetoothAdapter==null){
	        			MsgBox("Bluetooth is not available");
	        			return;
	        		}
	        	}
	        	
	        	// When Bluetooth is off, the system is asked to enable it. The REQUEST_ENABLE_BT
	        	// result in onActivityResult then continues with InitializeBluetoothSession.
	        	if (!theApp.m_bluetoothAdapter.isEnabled()) {
	                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	            } else {
	            	InitializeBluetoothSession();
	            }
	        }
	        else
	        	if(theApp.m_nConnectionType==theApp.CONNECTED_WIFI){
	                WifiManager mainWifi = (WifiManager) getBaseContext().getSystemService(Context.WIFI_SERVICE);
	                if(!mainWifi.isWifiEnabled()){
	                	MsgBox(theApp.m_settings.GetAppString(30201,"Please enable WiFi."));                	
	                }
	                else{
                		m_nConnectWifi = 0;
                		// SendUDP receives the shared message handler and the configured desktop
                		// address. A false result means the attempt could not start, and an error
                		// box is shown instead.
                		if(theApp.wifi.SendUDP(theApp.m_msgHandler,theApp.m_settings.m_sWifiAddress)){
            	        	labelStatus.setText(theApp.m_settings.GetAppString(30200,"Connecting..."));
	                		m_nWifiTest = WIFI_TEST_CONNECT;
	                		m_nConnectWifi = 0;
	                		// Removing any pending CheckWifi before posting keeps a single timer
	                		// chain, so a repeated request does not double the tick rate.
	                		m_handlerWifiTimer.removeCallbacks(CheckWifi);
	                		m_handlerWifiTimer.postDelayed(CheckWifi, 1000);
                		}
                		else
                			MsgBox("Error initiating Communication with desktop.");
	                }
	            }
	            else
	            	if(theApp.m_nConnectionType==theApp.CONNECTED_USB){
	 	                // For USB the service is started here and the state is set to connecting
	 	                // directly. The same eight-second CheckWifi timeout then applies as for
	 	                // WiFi.
	 	                startService(new Intent(this, CommunicationService.class));
	 	            	theApp.m_nConnectionStatus = theApp.CONNECTION_CONNECTING;
	 	    	        labelStatus.setText(theApp.m_settings.GetAppString(30200,"Connecting..."));
                		m_nWifiTest = WIFI_TEST_CONNECT;
                		m_nConnectWifi = 0;
                		m_handlerWifiTimer.removeCallbacks(CheckWifi);
                		m_handlerWifiTimer.postDelayed(CheckWifi, 1000);

	            	}
	    }

		 /**
		  * Start ads if enabled
		  */
		private void StartAds(){
            // InternetCheckDlg is shown only when there is no license key, the app has connected
            // at least once before, and the widget is not starting. Its result calls StartAfterAds
            // whatever the result code.
            if(!theApp.m_bLicenseKeyExist && !theApp.m_settings.m_bNotBeenConnected && !theApp.m_bWidgetStarting){
            	Intent startIntent = new Intent();
	            startIntent.setClass(this,InternetCheckDlg.class);
	            startActivityForResult(startIntent,REQUEST_CODE_STARTDONATE);
            }
            else
            	StartAfterAds();
         }

	    /**
	     * Menu selection
	     */
	    private void MenuSelect(int nType){
		    // Marks the request as made from the main screen. Clearing m_bSilent lets MsgBox
		    // report errors for this attempt.
		    theApp.m_bWidgetRunning = false;
		    theApp.m_nConnectionType = nType;
		    theApp.m_bSilent = false;
		    theApp.m_nConnectedWith = theApp.CONNECTED_MAIN;
			// Choosing any connect entry while connected or connecting only disconnects, whichever
			// type was chosen.
			if(theApp.m_nConnectionStatus==theApp.CONNECTION_CONNECTED || theApp.m_nConnectionStatus==theApp.CONNECTION_CONNECTING ){
	        	SetDisConnected("MenuSelect");
	        }
	        else
	        	if(theApp.m_nConnectionType==theApp.CONNECTED_WIFI && !theApp.m_generic.InternetAccess(this)){
		                MsgBox(theApp.m_settings.GetAppString(30201,"Please enable Wi-Fi."));
	        	}
		        else
		        	if(theApp.m_nConnectionType==theApp.CONNECTED_WIFI && theApp.m_settings.m_sConnectionCode.length()==0){
				            MsgBox(theApp.m_settings.GetAppString(30202,"Please enter a connection code in preferences."));
		        			}
			        	else{
			        		// The log is deleted at the start of every connect attempt that passes
			        		// the checks above.
			        		theApp.m_log.DeleteLog();
			        		StartAds();
			        	}
	    }

		/**
	     * Update the texts in the main screen
	     */
	    private void UpdateTexts(){
	        // Rebuilds every row and sets a new adapter on each call, so the UPDATE_TEXTS message
	        // can rerun it to reload the texts.
	        data = new Vector<RowData>();
	        for (int i = 0; i < title.length; ++i)
	        {
	            try {
					rd = new RowData(i, theApp.m_settings.GetAppString(textid[i],title[i]), theApp.m_settings.GetAppString(textid[i]+100,detail[i]));
				} catch (ParseException e) {
					e.printStackTrace();
				}
	            data.add(rd);
	          }      
	          
	          CustomAdapter adapter = new CustomAdapter(this,R.layout.list,R.id.title, data);
	          
	          myList.setAdapter(adapter);
	    }
	    
 		/**
	     * Update UI
	     */  
	    private void createUIHandler(){
	        // Created on the main thread during onStart, so handleMessage runs there and may
	        // update views directly.
	        theApp.m_msgHandler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                  switch (msg.what) {
	                    case theApp.CONNECTION_LOST:
	                        // connection lost
	                        SetDisConnected("theApp.CONNECTION_LOST");
	                        break;
	                  case theApp.MESSAGE_STATE_CHANGE:
	                        // Bluetooth connection state change
	                        theApp.m_log.LogString(String.format("MESSAGE_STATE_CHANGE %d",msg.arg1));                                
	                        // arg1 holds a Bluetooth state, as the strings passed below name it: 3
	                        // connected, 2 connecting, -1 connect failed, 0 none. Other values are
	                        // ignored.
	                        switch (msg.arg1) {
	                            case 3:
	                            	SetConnected(theApp.CONNECTED_BT);
	                                break;
	                            case 2:
		                			theApp.m_nConnectionStatus = theApp.CONNECTION_CONNECTING;
		                	        labelStatus.setText(theApp.m_settings.GetAppString(30200,"Connecting..."));
	                                break;
	                            case -1:
	      	                        {
	                					String sErrMsg = theApp.m_settings.GetAppString(30203,"Connection to desktop failed. Please check that SMS Control Center is running on the desktop. ");
	                					// Appends BluetoothService's extra error text when it has
	                					// one.
	                					if(BluetoothService.m_sErrorMsg.length()>0)
	                						sErrMsg +=BluetoothService.m_sErrorMsg;
	                                    MsgBox(sErrMsg);
	      	                        }
	      	                        SetDisConnected("BluetoothService.STATE_CONNECTFAILED");
	                            	break;
	                            case 0:
		      	                   	SetDisConnected("BluetoothService.STATE_NONE");
	                                // Losing the link re-arms the reconnect alarm, which
	                                // SetConnected had cancelled.
	                                StartOrStopRepeat(false,"BluetoothService.STATE_NONE");
	                                break;
	                        }
	                        break;
	                    case theApp.SYNC_INFO:
	                    	// The status label shows the "ActivityInfo" string from the message
	                    	// bundle.
	                    	labelStatus.setText(msg.getData().getString("ActivityInfo"));
	                       break;
	                    case theApp.UPDATE_CONNSTATUS:
	                    	ReflectConnectionStatus();
	                        break;
	                    case theApp.UPDATE_TEXTS:
			            	UpdateTexts();
	                    	break;
	                    case theApp.INET_ACCESS_CHANGE:
			            	HandleInetChange();
	                    	break;
	                    case theApp.UPDATE_STATUS:
	                    	labelStatus.setText(theApp.getActivityInfo());
	                    	break;
	                    case theApp.WIFI_STATE_CHANGE:
	                    	// WiFi/USB connection state change
	                    	switch (msg.arg1) {
	                    		// For WiFi the communication service starts only once the link is
	                    		// up, because USB already started it in StartAfterAds. It is not
	                    		// started while the widget is starting.
	                    		case SMSWiFi.STATE_CONNECTED:
	                    			SetConnected(theApp.m_nConnectionType);
	                    			if(theApp.m_nConnectionType!=theApp.CONNECTED_USB && !theApp.m_bWidgetStarting)
	                    				startService(new Intent(Main.this, CommunicationService.class));
	                    			break;
	                    		// Both the NONE and LISTEN states count as disconnected, and both
	                    		// re-arm the reconnect alarm.
	                    		case SMSWiFi.STATE_NONE:
	                    		case SMSWiFi.STATE_LISTEN:
	                    			SetDisConnected("SMSWiFi.STATE_NONE");
	                    			StartOrStopRepeat(false,"SMSWiFi.STATE_NONE");
	                    			break;
	                    		case SMSWiFi.STATE_CONNECTING:
		                			theApp.m_nConnectionStatus = theApp.CONNECTION_CONNECTING;
		                	        labelStatus.setText(theApp.m_settings.GetAppString(30200,"Connecting..."));
	                    			break;
	                    		case 95:
	                    			labelStatus.setText("95");
	                    			break;
	                    		case 96:
	                    			labelStatus.setText("96.");
	                    			break;
	                    		case 97:
	                    			labelStatus.setText("97");
	                    			break;
	                    	}
	                    	break;
	                  }
	            }
	        };
	    }

	    /**
	     * Start the settings activity
	     */
	    private void StartSettings(){
		    // The preferences result is read back by GetSettings in onActivityResult.
		    Intent settingsActivity = new Intent(getBaseContext(),Preferences.class);
		    startActivityForResult(settingsActivity,REQUEST_CODE_PREFERENCES);
	    }

	    /**
	     * Get settings
	     */
	    private void GetSettings(){
	    	// Copies the preference values into theApp.m_settings, persists them with
	    	// WriteSettings, and then re-arms the reconnect alarm so a changed interval takes
	    	// effect at once.
	    	String value="";
	        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	        theApp.m_settings.m_bUseAddress = 	settings.getBoolean("saved_address", false);
	        theApp.m_settings.m_bAutoDisable = 	settings.getBoolean("auto_disable", false);
	        theApp.m_settings.m_bLoggingEnabled=settings.getBoolean("enable_logging", false);
	        theApp.m_settings.m_bAddIcon=settings.getBoolean("notification_icon",true);
	        theApp.m_settings.m_bGetAllNumbers=settings.getBoolean("allNumbers", false);
	        theApp.m_settings.m_bReConnect=settings.getBoolean("enable_reconnect", false);
	        
	        // An empty or non-numeric port becomes 0.
	        value=settings.getString("bt_port", "");
	        try{
	        	theApp.m_settings.m_nBtPort = Integer.valueOf(value);
	        } catch (NumberFormatException e){
	        	theApp.m_settings.m_nBtPort = 0;
	        }
	        

	        // A non-numeric interval falls back to 60 seconds. With USB reconnect on, values under
	        // 30 are raised to 30; for example, 10 becomes 30.
	        value=settings.getString("reconnect_interval", "60");
	        try{
	        	theApp.m_settings.m_nReconnectElapse = Integer.valueOf(value);
	        } catch (NumberFormatException e){
	        	theApp.m_settings.m_nReconnectElapse = 60;
	        }
	        if(theApp.m_settings.m_bReconnectUSB && theApp.m_settings.m_nReconnectElapse<30)
	        	theApp.m_settings.m_nReconnectElapse=30;

            // A missing value reads as "60", while text that does not parse gives 0.
            value=settings.getString("reconnect_attempts", "60");
	        try{ 
	        	theApp.m_settings.m_nReconnectTimes = Integer.valueOf(value);
	        } catch (NumberFormatException e){
	        	theApp.m_settings.m_nReconnectTimes = 0;
	        }

	        theApp.m_settings.m_sWifiAddress = settings.getString("wifi_preference", "");
	        theApp.m_settings.m_sConnectionCode = settings.getString("wifi_code", "");
	        
	        theApp.m_settings.WriteSettings(getBaseContext());
	        // The SD-card warning appears only when logging is on and hasStorage(true) reports no
	        // storage.
	        if(theApp.m_settings.m_bLoggingEnabled && !theApp.m_log.hasStorage(true)) {
	        	MsgBox("SDCARD is not available. Please unmount the disc to enable logging.");
	        }
            StartOrStopRepeat(false,"");
	        // Only a minimal check: an address with no dot is reported, and the setting is kept
	        // either way.
	        if(theApp.m_settings.m_sWifiAddress.length()>0){
	        	if(theApp.m_settings.m_sWifiAddress.indexOf('.')<0){
	        		MsgBox("Invalid Ip-address format. IP addresses are normally expressed in dotted-decimal format, with four numbers separated by periods, such as 192.168.0.12");
	        	}
	        }
	        
	    }

	    /**
	     * Save the selected address if enabled and start the service
	     */
	    private void StartBluetoothSession(){
	    	// With saved-address on, the chosen address is persisted before CommunicationService
	    	// is started. No extras are put on the service intent.
	    	if(theApp.m_settings.m_bUseAddress){
	    		theApp.m_settings.m_sBtAddress = theApp.m_btAddress;
    	        theApp.m_settings.WriteSettings(getBaseContext());
        	}
        	startService(new Intent(this, CommunicationService.class));
	    }

	    /**
	     * Select a bluetooth device for this connection
	     */
	    private void InitializeBluetoothSession(){
		      // Use the saved address if enabled
		       if(theApp.m_btAddress.length()>0 && theApp.m_settings.m_bUseAddress)
		    	   StartBluetoothSession();
		       else{
		    	   // Otherwise the user picks a device, and the REQUEST_CONNECT_DEVICE result
		    	   // stores its address and calls StartBluetoothSession.
		    	   Intent serverIntent = new Intent(this, DeviceListActivity.class);
		    	   startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		       }
	    }

	    /**
	     * Reflect the connection in the UI
	     */
	    private void ReflectConnectionStatus(){
	    	// Icons and label follow theApp.m_nConnectionStatus. Connecting shows the disconnected
	    	// icon, and a status outside these three values changes nothing.
	    	if(theApp.m_nConnectionStatus ==theApp.CONNECTION_CONNECTED){
		        imageConn.setVisibility(View.VISIBLE);
		        imageDisConn.setVisibility(View.GONE);
		        labelStatus.setText(theApp.m_settings.GetAppString(30204,"Connected"));
	        }
	        if(theApp.m_nConnectionStatus ==theApp.CONNECTION_CONNECTING ){
		        imageDisConn.setVisibility(View.VISIBLE);
		        imageConn.setVisibility(View.GONE);
		        labelStatus.setText(theApp.m_settings.GetAppString(30200,"Connecting..."));
	        }
	        if(theApp.m_nConnectionStatus==theApp.CONNECTION_DISCONNECTED){
		        imageDisConn.setVisibility(View.VISIBLE);
		        imageConn.setVisibility(View.GONE);
		        labelStatus.setText(theApp.m_settings.GetAppString(30205,"Disconnected"));
	        }
	    }

	    /**
	     * Set status to CONNECTED and UI accordingly and stop the reconnect alarm
	     */
	    private void SetConnected(int nConnectionType){
		    imageConn.setVisibility(View.VISIBLE);
	        imageDisConn.setVisibility(View.GONE);
	        // Records the time of the connection in theApp.m_liLastCommand.
	        theApp.m_liLastCommand = System.currentTimeMillis();
	        theApp.m_nConnectionStatus = theApp.CONNECTION_CONNECTED;
	        theApp.m_nConnectionType = nConnectionType;
	        // A successful link resets the shared attempt counter.
	        theApp.m_nConnectionCount = 0;
	        // The first successful connection clears the persisted flag. From then on StartAds may
	        // route through InternetCheckDlg.
	        if(theApp.m_settings.m_bNotBeenConnected){
	        	theApp.m_settings.m_bNotBeenConnected = false;
	        	theApp.m_settings.WriteSettings(getBaseContext());
	        }
		    labelStatus.setText(theApp.m_settings.GetAppString(30204,"Connected"));
            theApp.m_log.LogString("SetConnected anropar StartOrStopRepeat");
            // The forced stop cancels the reconnect alarm while the link is up. Later disconnect
            // states re-arm it.
            StartOrStopRepeat(true,"");
	    }
	    
	    /**
	     * Set status to NONE and kill service
	     */
        private void SetDisConnected(String strDbg){
            // State, label and icons change on every call. The transport teardown below is skipped
            // while the widget owns the connection.
            theApp.m_nConnectionStatus = theApp.CONNECTION_DISCONNECTED;
	        labelStatus.setText(theApp.m_settings.GetAppString(30205,"Disconnected"));
	        imageConn.setVisibility(View.GONE);
	        imageDisConn.setVisibility(View.VISIBLE);
	        if(!theApp.m_bWidgetRunning){
	            // The WiFi transport is stopped when no service was started, or for USB. The
	            // service is stopped whenever it was started.
	            if(!theApp.m_bServiceStarted || theApp.m_nConnectionType==theApp.CONNECTED_USB )
		        	theApp.wifi.StopAll();
	            if(theApp.m_bServiceStarted )
		        	stopService(new Intent(this, CommunicationService.class));
	        }
        }

        /**
         * Only one box is shown at a time. Messages arriving while one is open are dropped until
         * OK is pressed or the box is cancelled. Nothing is shown while the widget is starting or
         * in silent mode.
         */
        private void MsgBox(String message){
            if(m_bShowMsg==false && !theApp.m_bWidgetStarting && !theApp.m_bSilent){
            	m_bShowMsg = true;
            	AlertDialog.Builder d = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int whichButton){
                    m_bShowMsg = false;
                }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface dialog){
                    m_bShowMsg = false;
                }
                });
            	d.create();
            	d.show();
            }
        }
        
        /**
         * Runs once per second on m_handlerWifiTimer. In enable mode each tick counts an attempt
         * and re-enters StartAfterAds. In connect mode it reposts itself until the link is
         * connected or WIFI_TIMEOUT ticks have passed; once connected, nothing reposts, so the
         * chain ends.
         */
        private Runnable CheckWifi = new Runnable() {
           public void run() {
           	if(m_nWifiTest==WIFI_TEST_ENABLE){
            		m_nEnableWifi++;
            		StartAfterAds();
            	}

            	if(m_nWifiTest==WIFI_TEST_CONNECT && theApp.m_nConnectionStatus!=theApp.CONNECTION_CONNECTED){
            		m_nConnectWifi++;
            		if(m_nConnectWifi<WIFI_TIMEOUT){
		         		m_handlerWifiTimer.postDelayed(CheckWifi, 1000);
            		}
            		else{
            			// Failure is reported only if the link was not already marked
            			// disconnected, so no second message follows another disconnect path.
            			if(theApp.m_nConnectionStatus!=theApp.CONNECTION_DISCONNECTED ){
            				SetDisConnected("CheckWifi");
            				if(theApp.m_nConnectionType==theApp.CONNECTED_WIFI)
            					MsgBox("Failed to connect to desktop. Please make sure SMS Control Center is running on the desktop and the connection codes match.");
            				else
            					MsgBox("Failed to connect to desktop. Please make sure SMS Control Center is running on the desktop.");
            			}
            		}
                }
            }
        };

	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Dispatches on the request code. The about and start-dialog results have no case and
	        // are ignored.
	        switch (requestCode) {
	        case REQUEST_CODE_PREFERENCES:
	        	GetSettings();
	        	break;

	        case 0:
	        	// A result code of 1 for request code 0 continues the connect flow.
	        	if(resultCode==1){
		        	StartAfterAds();
	        	}
	        	break;
	        case REQUEST_CODE_STARTDONATE:
	        	StartAfterAds();
	        	break;

	        // The device address extra is read only when the picker returns RESULT_OK.
	        case REQUEST_CONNECT_DEVICE:
	            // When DeviceListActivity returns with a device to connect
	            if (resultCode == RESULT_OK) {
	                // Get the device MAC address
	            	theApp.m_btAddress = data.getExtras()
	                    .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    StartBluetoothSession();
	            }
	            break;
	        // Only RESULT_OK continues. If the user refuses to enable Bluetooth, the attempt
	        // simply stops.
	        case REQUEST_ENABLE_BT:
	            // When the request to enable Bluetooth returns
	            if (resultCode == RESULT_OK) {
	                // Bluetooth is now enabled, so set up a session
                    InitializeBluetoothSession();
	            }
	        }
	    }
	    
	
}
