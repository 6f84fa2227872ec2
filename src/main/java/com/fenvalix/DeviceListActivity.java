/*
 * Builds two lists of devices, each row the name and address on two lines: bonded devices read
 * once at start, and devices found by a discovery that the scan button starts. Both lists share
 * one click handler that stops discovery and returns the tapped row's address to the caller.
 */
package com.fenvalix;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired Bluetooth devices and, after a scan, the ones discovery finds. Picking one
 * returns RESULT_OK with its address in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter m_btAdapter;
	private ArrayAdapter<String> m_newDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Back without a pick cancels.
		setResult(RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
				// The scan button hides itself after one press; a discovery already running is
				// restarted.
				v.setVisibility(View.GONE);
				if(m_btAdapter.isDiscovering())
					m_btAdapter.cancelDiscovery();
				m_btAdapter.startDiscovery();
			}
		});

		ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		m_newDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedList = (ListView) findViewById(R.id.paired_devices);
		pairedList.setAdapter(pairedDevices);
		pairedList.setOnItemClickListener(m_deviceClick);
		ListView newList = (ListView) findViewById(R.id.new_devices);
		newList.setAdapter(m_newDevices);
		newList.setOnItemClickListener(m_deviceClick);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Found devices arrive through m_receiver until onDestroy unregisters it.
		registerReceiver(m_receiver, filter);

		// Assigned before any click can reach the scan button or the lists, which use it.
		m_btAdapter = BluetoothAdapter.getDefaultAdapter();
		for(BluetoothDevice device : m_btAdapter.getBondedDevices())
			pairedDevices.add(device.getName() + "\n" + device.getAddress());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery runs in the system beyond this screen, so it is stopped when the list closes.
		if(m_btAdapter != null)
			m_btAdapter.cancelDiscovery();
		unregisterReceiver(m_receiver);
	}

	// Each row ends with the device's 17-character address.
	private AdapterView.OnItemClickListener m_deviceClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			m_btAdapter.cancelDiscovery();
			String sInfo = (String) parent.getItemAtPosition(position);
			Intent intent = new Intent();
			// The last 17 characters are the address: six two-character pairs and five colons.
			intent.putExtra(EXTRA_DEVICE_ADDRESS, sInfo.substring(sInfo.length() - 17));
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	// Adds each device that discovery finds and that is not paired already.
	private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Bonded devices are already in the paired list, so only the others are added.
			if(device != null && device.getBondState() != BluetoothDevice.BOND_BONDED)
				m_newDevices.add(device.getName() + "\n" + device.getAddress());
		}
	};
}
