/*
 * Lists nearby Bluetooth LE devices found by classic discovery and lets the user pick the
 * turntable to control. onResume starts discovery through startScan, which registers a
 * DeviceFoundReceiver that feeds named LE devices into DeviceListAdapter. onPause clears the list,
 * unregisters that receiver and cancels discovery, so each visible period has its own receiver.
 * The device saved in LocalVrDatabase is read once in onCreateView into savedName and
 * savedAddress, which getView uses to tick its row. Tapping a row either forgets that saved device
 * or stores the tapped turntable and opens CameraFragment.
 */
package app.camera.vr;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import app.camera.preview.LocalVrDatabase;

import com.talremex.asta360.R;

public class BluetoothFragment extends Fragment {

	public DeviceListAdapter deviceAdapter;
	public BluetoothAdapter bluetoothAdapter;
	public BluetoothManager bluetoothManager;
	public DeviceFoundReceiver foundReceiver;
	public ListView listView;


	public LocalVrDatabase settings;
	/**
	 * Filled from settings.getDeviceDetails(); only its "name" and "address" keys are read.
	 */
	public HashMap savedDevice;
	public String savedName;
	public String savedAddress;



	/**
	 * Adds each device reported to an LE scan callback; the change is posted to the UI thread
	 * because the adapter's list backs the ListView and may only change there.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					deviceAdapter.addDevice(device);
					deviceAdapter.notifyDataSetChanged();
				}
			});
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_connect_device, container, false);

		Handler mHandler = new Handler();

		settings = new LocalVrDatabase(getActivity().getApplicationContext());

		Toast.makeText(getActivity().getApplicationContext(), "Showing Paired Devices", Toast.LENGTH_SHORT).show();

		// Asks for coarse location with request code 1 when it is not granted, since Bluetooth
		// discovery results require location permission on Android 6 and later.
		if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
		}

		bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);

		bluetoothAdapter = bluetoothManager.getAdapter();

		bluetoothAdapter.getBluetoothLeScanner();

		savedDevice = settings.getDeviceDetails();
		savedName = (String) savedDevice.get("name");
		savedAddress = (String) savedDevice.get("address");

		deviceAdapter = new DeviceListAdapter(getActivity().getBaseContext());

		listView =(ListView) rootView.findViewById(R.id.LvBlueToothNew);

		listView.setAdapter(deviceAdapter);

		listView.setOnItemClickListener(itemClickListener);



		return rootView;

	}
	//Callback is done using the onItemClick() method

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> lv, View view, int position, long id) {

			BluetoothDevice btDevice = deviceAdapter.getDevice(position);
			String deviceName = btDevice.getName();
			String deviceAddress = btDevice.getAddress();

			// Only a device named exactly "Asta360 Turntable6" can be chosen; the comparison is
			// case-sensitive, and a null name goes to the toast below.
			if(deviceName != null && deviceName.equals("Asta360 Turntable6")) {
				// Tapping the already saved turntable (same name and same address) forgets it: the
				// stored record is deleted and the fields are blanked, so the refresh makes
				// getView show every row unticked.
				if (deviceName.equals(savedName) && deviceAddress.equals(savedAddress)){
					settings.deleteDevice();
					savedName = "";
					savedAddress = "";
					deviceAdapter.notifyDataSetChanged();
				}
				else {
					// A different turntable, or the same name at another address, replaces the
					// stored one: the old record is deleted before the new pair is saved.
					settings.deleteDevice();
					settings.saveDevice(deviceName, deviceAddress);
					savedName = deviceName;
					savedAddress = deviceAddress;
					Fragment fragment = new CameraFragment();
					FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
					transaction.replace(R.id.content_frame, fragment);
					// The back stack entry lets Back return to this list from CameraFragment.
					transaction.addToBackStack(null);
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					transaction.commit();
				}
			}

			else {
				Toast.makeText(getActivity().getApplicationContext(), "Not a turntable device", Toast.LENGTH_LONG).show();
			}

			return;
		}
	};


	@Override
	public void onPause() {
		super.onPause();
		// Emptying the list here means a resumed scan starts from an empty list instead of showing
		// devices from the last visit.
		if(bluetoothAdapter != null) deviceAdapter.clearDevices();
		deviceAdapter.notifyDataSetChanged();
		// The receiver registered by startScan on resume is unregistered on each pause.
		if (foundReceiver != null) getContext().unregisterReceiver(foundReceiver);
		foundReceiver = null;
		if (bluetoothAdapter.isDiscovering()) {
			// Cancel discovery because it's costly and we're about to connect
			bluetoothAdapter.cancelDiscovery();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled, fire an intent to display a dialog asking the user to grant permission to enable it.

		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			startScan();
		} else {
			// Otherwise the system enable dialog is shown with request code 1; when the dialog
			// closes the fragment resumes, and this check runs again.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1);
		}
	}

	/**
	 * Replaces bluetoothAdapter with the default adapter, restarts discovery and registers a fresh
	 * DeviceFoundReceiver for ACTION_FOUND broadcasts, which onPause later unregisters.
	 */
	public final void startScan() {
		//Now we assign it
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			Toast.makeText(getContext(), "No Bluetooth on this handset", Toast.LENGTH_SHORT)
					.show();


		}
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBT, 0xDEADBEEF);
		}

		// An ongoing discovery is cancelled before startDiscovery, so the new scan begins afresh.
		if (bluetoothAdapter.isDiscovering()) {
			// Cancel discovery because it's costly and we're about to connect
			bluetoothAdapter.cancelDiscovery();
		}

		// Each call registers a new receiver instance for ACTION_FOUND; onPause unregisters it.
		bluetoothAdapter.startDiscovery();
		foundReceiver = new DeviceFoundReceiver();
		IntentFilter ifilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		getContext().registerReceiver(foundReceiver, ifilter);

	}





	//Adapter for holding devices found through scanning.
	public class DeviceListAdapter extends BaseAdapter {
		/**
		 * Devices in the order they were found; ListView positions index straight into this list.
		 */
		public ArrayList<BluetoothDevice> devices;
		public LayoutInflater inflater;
		public Context context;

		public DeviceListAdapter(Context mainActivity) {
			super();
			context = mainActivity;
			devices = new ArrayList<BluetoothDevice>();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addDevice(BluetoothDevice device) {
			// BluetoothDevice equality compares hardware addresses, so a device reported again by
			// later broadcasts is listed once.
			if (!devices.contains(device)) {
				devices.add(device);
			}
		}

		public BluetoothDevice getDevice(int position) {
			return devices.get(position);
		}

		public void clearDevices() {
			devices.clear();
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int i) {
			return devices.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position doubles as the id, so ids shift when the list is cleared and refilled.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			DeviceViewHolder viewHolder;
			// General ListView optimization code.
			BluetoothDevice device = devices.get(i);
			final String deviceName = device.getName();
			final String deviceAddress = device.getAddress();

			if (view == null) {
				view = inflater.inflate(R.layout.item_bt_device, null);
				viewHolder = new DeviceViewHolder();
				viewHolder.addressText = (TextView) view.findViewById(R.id.TvBtdeviceAddressItem);
				viewHolder.nameText = (TextView) view.findViewById(R.id.TvBtdeviceNameItem);
				viewHolder.iconView = (ImageView) view.findViewById(R.id.IvBtdeviceItem);
				view.setTag(viewHolder);
			} else {
				viewHolder = (DeviceViewHolder) view.getTag();
			}



			// A null or empty name falls back to the unknown_device string; the address is shown
			// in both cases.
			if (deviceName != null && deviceName.length() > 0) {
				viewHolder.nameText.setText(deviceName);
			} else {
				viewHolder.nameText.setText(R.string.unknown_device);
			}
			viewHolder.addressText.setText(deviceAddress);


			//set icon background
			if (savedName != null && deviceName != null && deviceAddress != null &&
					deviceName.equals(savedName) && deviceAddress.equals(savedAddress)) {
				// The row is ticked only when both name and address match the saved device; for
				// example, a turntable saved at one address does not tick a same-named unit at
				// another address.
				viewHolder.iconView.setImageResource(android.R.drawable.checkbox_on_background);
			} else {
				viewHolder.iconView.setImageResource(android.R.drawable.checkbox_off_background);
			}
				return view;
		}



		//Custom ViewHolder used to hold references needed for view recycling.
		public class DeviceViewHolder {
			public TextView nameText;
			public TextView addressText;
			public ImageView iconView;


		}

	}



	/**
	 * Handles ACTION_FOUND broadcasts while discovery runs; a receiver registered without a
	 * handler runs on the main thread, so it can change deviceAdapter directly.
	 */
	public class DeviceFoundReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();



			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				// Get the BluetoothDevice object from the Intent

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String derp = "name=" + device.getName() + ",addr=" + device.getAddress() + ",type=" + device.getType();
				Toast dt = Toast.makeText(context, derp, 1);


				// Add the name and address to an array adapter to show in a ListView
				if (device.getType()== BluetoothDevice.DEVICE_TYPE_LE && device.getName() != null) {
					// Only LE devices with a name reach the list; classic, dual-mode and nameless
					// devices are skipped.
					deviceAdapter.addDevice(device);
					deviceAdapter.notifyDataSetChanged();
				}

			}


		}


	}



}
