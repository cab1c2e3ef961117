/*
 * Lists the phone's bonded Bluetooth devices as printer addresses, and looks up a single device by
 * its hardware address. No discovery is run: SearchForDevices reports completion at once, and
 * getDevices reads the bonded set on each call.
 */
package com.selsabex.selsabex.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Set;

public class BluetoothDevicesEnumerator implements DevicesEnumerator {
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	@Override
	public void SearchForDevices(DeviceEnumerationCompleted task) {
		task.Completed();
		
	}
	
	@Override
	public PrinterAddress[] getDevices() {
		Set<BluetoothDevice> pairedDevices = new HashSet<BluetoothDevice>();
		// With no adapter the empty set is kept, so an empty array is returned rather than null.
		if(mBluetoothAdapter != null)
			pairedDevices = mBluetoothAdapter.getBondedDevices();
		PrinterAddress[] addresses = new PrinterAddress[pairedDevices.size()];
		
		int i = 0;
		for(BluetoothDevice device : pairedDevices) {
			addresses[i] = new PrinterAddress(device.getName(), device.getAddress());
			i++;
		}
		
		return addresses;
	}

	@Override
	public PrinterAddress getPrinterAddressIfFound(String address) {
		// Returns null when there is no adapter, when the address string fails the format check,
		// or when the device reports no name.
		if (mBluetoothAdapter != null && BluetoothAdapter.checkBluetoothAddress(address)) {
			final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			
			if(device.getName() != null) {
				return new PrinterAddress(device.getName(), device.getAddress());
			}
		}
		
		return null;
	}
}
